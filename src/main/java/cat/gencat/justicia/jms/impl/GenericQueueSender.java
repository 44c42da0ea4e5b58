package cat.gencat.justicia.jms.impl;

import cat.gencat.justicia.jms.EJCATQueueSender;

/**
 * Per crear QueueConnection elements a les cuals s'envie, amb la URL de connexió i els noms JNDI indicats.
 * 
 *
 */

public class GenericQueueSender extends AbstractQueueSender implements EJCATQueueSender {

	public GenericQueueSender(String connectionUrl, String connectionJndiName, String queueJndiName) {
		super(connectionUrl, connectionJndiName, queueJndiName);
	}
	public GenericQueueSender() {
	}
}
