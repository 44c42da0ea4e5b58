/*
 * Stand-in for WebLogic's WLMessageProducer (WebLogic is a host program, not rebuilt): the
 * producer type that the queue senders cast to, with its two WebLogic options.
 */
package weblogic.jms.extensions;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

public interface WLMessageProducer extends MessageProducer {
	void setRedeliveryLimit(int redeliveryLimit) throws JMSException;

	void setTimeToDeliver(long timeToDeliver) throws JMSException;
}
