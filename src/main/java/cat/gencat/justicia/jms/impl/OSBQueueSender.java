package cat.gencat.justicia.jms.impl;

import cat.gencat.justicia.jms.EJCATQueueSender;

import java.io.IOException;

/**
 * Per crear QueueConnection elements a les cuals s'envie via OSB.
 * 
 *
 */

public class OSBQueueSender extends AbstractQueueSender implements EJCATQueueSender {

	public OSBQueueSender() throws IOException {
		super(true);
	}

}
