/*
 * Shared string names for JMS message properties and the WebLogic JNDI context factory.
 */
package cat.gencat.justicia.jms;

/**
 * Constants JMS compartides.
 *
 */
public class ConstantsJMS {
	
	public final static String EJCAT_REDELIVERY_LIMIT = "EJCAT_REDELIVERY_LIMIT";
	public final static String EJCAT_TIME_TO_DELIVER = "EJCAT_TIME_TO_DELIVER";
	
	// Propietats posades als missatges
	public final static String MODUL_DESTI = "MODUL_DESTI";
	/**
	 * AbstractQueueSender sets OPERACIO and MODUL_DESTI on every message it sends.
	 */
	public final static String OPERACIO = "OPERACIO";
	public final static String OIT_TRACTAT = "OIT_TRACTAT";
	public final static String OIT_PRIORITAT = "OIT_PRIORITAT";
	public final static String OIT_REINTENTS = "OIT_REINTENTS";
	public final static String OIT_LLIURAMENT = "OIT_LLIURAMENT";
	
	/**
	 * AbstractQueueSender uses this as the initial context factory only when a provider URL is
	 * configured.
	 */
	public final static String INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
	
	
}
