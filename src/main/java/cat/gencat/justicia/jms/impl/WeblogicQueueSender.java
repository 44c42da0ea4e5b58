package cat.gencat.justicia.jms.impl;

import cat.gencat.justicia.jms.EJCATQueueSender;

import java.io.IOException;

/**
 * Per crear QueueConnection elements a les cuals s'envie via Weblogic.
 * 
 *
 */

public class WeblogicQueueSender extends AbstractQueueSender implements EJCATQueueSender {

	public WeblogicQueueSender() throws IOException {
		super(false);
	}
}
