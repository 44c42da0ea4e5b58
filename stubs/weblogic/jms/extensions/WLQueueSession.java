/*
 * Stand-in for WebLogic's WLQueueSession (WebLogic is a host program, not rebuilt): the session
 * type that the queue senders cast to.
 */
package weblogic.jms.extensions;

import javax.jms.QueueSession;

public interface WLQueueSession extends QueueSession {
}
