/*
 * Sends a payload to a destination module's queue, optionally with JMS parameters, returning true
 * when it was sent; the connection URL can be read and set.
 */
package cat.gencat.justicia.jms;

/**
 * Per enviar missatges JMS a cues.
 *
 */
public interface EJCATQueueSender {
	public final static String GENERIC_ERROR_MESSAGE = "GENERIC_ERROR_MESSAGE";

	public boolean sendJmsMessage(String modulDesti, String operacio, Object cosMissatge, JMSParameters jmsParameters);
	
	public boolean sendJmsMessage(String modulDesti, String operacio, Object cosMissatge);
	
	public void setConnectionUrl(String connectionUrl);
	
	public String getConnectionUrl();
	
}
