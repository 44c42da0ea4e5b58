/*
 * Sends one JMS message per call to a WebLogic queue, opening and closing its own JNDI context,
 * connection and session each time. The provider URL and the connection factory and queue JNDI
 * names come from the constructor arguments, the setters, or a classpath properties file chosen by
 * the entorn system property and an osb or wls key prefix. Both public sendJmsMessage overloads
 * log and delegate to sendMessage. The result is true only after the producer's send has returned.
 */
package cat.gencat.justicia.jms.impl;

import cat.gencat.justicia.Version;
import cat.gencat.justicia.jms.ConstantsJMS;
import cat.gencat.justicia.jms.EJCATQueueSender;
import cat.gencat.justicia.jms.JMSParameters;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;

import weblogic.jms.extensions.WLMessageProducer;
import weblogic.jms.extensions.WLQueueSession;

/**
 * Base per crear QueueConnection elements a les cuals s'envie.
 *
 */

public abstract class AbstractQueueSender implements EJCATQueueSender {
	/**
	 * When blank, sendMessage uses a default InitialContext instead of one built for this provider
	 * URL.
	 */
	private String connectionUrl;
	/**
	 * Blank connection or queue names make each send derive names from the destination module;
	 * these fields are never changed by a send.
	 */
	private String connectionJndiName;
	private String queueJndiName;
	/**
	 * Set only by the protected constructor. When true, the osb keys are read and every send is
	 * refused in the JUFOR environment.
	 */
	private boolean isOSB = false;
	/**
	 * Because getClass() returns the runtime class, the logger is named after the concrete
	 * subclass.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	public AbstractQueueSender(String connectionUrl, String connectionJndiName, String queueJndiName) {
		this.connectionUrl = connectionUrl;
		this.connectionJndiName = connectionJndiName;
		this.queueJndiName = queueJndiName;
		log.warn("constructor(): version="+Version.getVersion());		
	}
	/**
	 * Leaves all three names null, so they can be set later or left blank to get the per-module
	 * defaults.
	 */
	public AbstractQueueSender() {
		log.warn("constructor(): version="+Version.getVersion());		
	}
	/**
	 * For example, with entorn=PRE and isOSB true, this reads
	 * classpath:jmsconfig/jms.PRE.properties and the keys jms.osb.connectionUrl,
	 * jms.osb.connectionJndiName and jms.osb.queueJndiName. A missing key leaves its field null.
	 * An IOException from reading the file is thrown to the caller.
	 */
	protected AbstractQueueSender(boolean isOSB) throws IOException {
		this.isOSB = isOSB;
		Properties props = new Properties();
		String type = (isOSB ? "osb" : "wls");
		
		String nombreFichero = "classpath:jmsconfig/jms." + System.getProperty("entorn")+ ".properties";
		PropertiesLoaderUtils.fillProperties(props, new DefaultResourceLoader().getResource(nombreFichero));
		Set<Object> set = props.keySet();
		for(Object object: set){
			log.warn(object + " : " + props.getProperty(String.valueOf(object)));
		}
		
		this.connectionUrl = props.getProperty("jms." + type + ".connectionUrl");
		this.connectionJndiName = props.getProperty("jms." + type + ".connectionJndiName");
		this.queueJndiName = props.getProperty("jms." + type + ".queueJndiName");
		log.warn("constructor(): version="+Version.getVersion());		
	}
	@Override
	public boolean sendJmsMessage(String modulDesti, String operacio, Object cosMissatge, JMSParameters parameters) {
		log.warn("sendJmsMessage(): modulDesti="+modulDesti+", operacio="+operacio);
		
		return sendMessage(modulDesti, operacio, cosMissatge, parameters);
	}
	@Override
	public boolean sendJmsMessage(String modulDesti, String operacio, Object cosMissatge) {
		log.warn("sendJmsMessage(): modulDesti="+modulDesti+", operacio="+operacio);
		
		// Passing null parameters means no retries, no delivery delay and no explicit priority.
		return sendMessage(modulDesti, operacio, cosMissatge, null);
	}
	/**
	 * Envia el missatge.
	 * Per a cada ocasio, es crea una nova QueueConnection.
	 * 
	 * 
	 * @param modulDesti		Id del modul destinatari, el qual identificarà la JMS Destination (una Queue generalment)
	 * @param operacio			Identificació de l'operació desitjada al mòdul destinatari
	 * @param cosMissatge		Cos del missatge. Si és nul o un String es crea un TextMessage, si és Serializable un ObjectMessage
	 * @param parameters 		Parametres de configuracio JMS
	 * 
	 * @return 					Cert si s'ha enviat el missatge.
	 */
	private boolean sendMessage(String modulDesti, String operacio, Object cosMissatge, JMSParameters parameters) {
		log.warn("sendMessage(): modulDesti="+modulDesti+", operacio="+operacio);
		// A blank module (null, empty or whitespace) is rejected before any JNDI work, because the
		// default names are built from it.
		if (StringUtils.isBlank(modulDesti)) {
			log.fatal("MODUL DESTI NO POT SER NULL");
			return false;
		}

		if (isOSB && "JUFOR".equals(System.getProperty("entorn")) ) {
			log.fatal("No es disposa OSB a JUFOR");
			return false;
		}
		
		
		QueueConnection queueCon = null;
		WLQueueSession queueSession = null;
		InitialContext initialContext = null;
		// The default names below are for this send's module only
		String connectionJndiName = this.connectionJndiName, queueJndiName = this.queueJndiName;

		try {
			// Reintents
			int redeliveryLimit = 0;
	
			// Prioritat
			int priority = -1; // De 0 a 9
	
			// Temps de lliurament
			long timeToDeliver = 0; // ms
	
	
			// Nomes s'apliquen els valors especificats als parametres
			if (parameters != null) {
				// Only a positive retry count, a positive delivery time or a priority of zero or
				// more overrides the defaults. For example, reintents=3, tempsLliurament=-1 and
				// prioritat=4 give a redelivery limit of 3, no timeToDeliver and a priority of 4.
				if (parameters.getReintents() > 0) {
					redeliveryLimit = parameters.getReintents();
				}
				if (parameters.getTempsLliurament() > 0) {
					timeToDeliver = parameters.getTempsLliurament();
				}
				if (parameters.getPrioritat() >= 0) {
					priority = parameters.getPrioritat(); 
				}
			}
	
			log.info("lookup.connectionUrl=" + connectionUrl);
			// With a URL, the context targets that provider through the WebLogic factory; without
			// one, the default environment settings apply.
			if (StringUtils.isNotBlank(connectionUrl)) {
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put("java.naming.provider.url", connectionUrl);
				env.put(Context.INITIAL_CONTEXT_FACTORY, ConstantsJMS.INITIAL_CONTEXT_FACTORY);				
				initialContext = new InitialContext(env);
			} else {
				initialContext = new InitialContext();
			}
	
			// For example, module "ABC" gives "foreignjms/moduleABC_CF" here and
			// "foreignjms/moduleABC" for the queue.
			if (StringUtils.isBlank(connectionJndiName)) {
				connectionJndiName = "foreignjms/modul" + modulDesti +"_CF";
			}
			log.info("lookup.connectionJndiName=" + connectionJndiName);
			QueueConnectionFactory qcf = (QueueConnectionFactory) initialContext.lookup(connectionJndiName);
	
	
			queueCon = qcf.createQueueConnection();
	
	
			// The session is non-transacted with auto-acknowledge. The cast requires WebLogic's
			// session implementation.
			queueSession = (WLQueueSession) queueCon.createQueueSession(false, WLQueueSession.AUTO_ACKNOWLEDGE);

	
			if (StringUtils.isBlank(queueJndiName)) {
				queueJndiName = "foreignjms/modul"+modulDesti;
			}
			log.info("lookup.queueJndiName=" + queueJndiName);
			Queue queue = (Queue) initialContext.lookup(queueJndiName);
	
			// The cast to WLMessageProducer gives access to the WebLogic-only redelivery limit and
			// time-to-deliver setters.
			WLMessageProducer messageProducer = (WLMessageProducer) queueSession.createProducer(queue);
	
			// SQ Redelivery Limit
			log.info("setting setRedeliveryLimit=" + redeliveryLimit);
			// This is always applied, with 0 when no retries were requested.
			messageProducer.setRedeliveryLimit(redeliveryLimit);
	
			if (timeToDeliver > 0) {
				log.info("setting timeToDeliver=" + timeToDeliver);
				messageProducer.setTimeToDeliver(timeToDeliver);
			}
	
			if (priority >= 0) {
				log.info("setting priority=" + priority);
				messageProducer.setPriority(priority);
			}
	
	
			Message m = null;
			
			// A null body becomes a text message holding the current time in milliseconds. String
			// is tested before Serializable because String is itself Serializable and must become
			// a TextMessage.
			if (cosMissatge==null) {
				m = queueSession.createTextMessage(String.valueOf(System.currentTimeMillis()));
			} else if (cosMissatge instanceof String) {
				m = queueSession.createTextMessage(String.valueOf(cosMissatge));
			} else if (cosMissatge instanceof Serializable) {
				m = queueSession.createObjectMessage((Serializable) cosMissatge);
			} else { 
				log.fatal("COS DEL MISSATGE JMS NO ES STRING NI SERIALITZABLE!");
				// The finally block still runs after this return, so the session, connection and
				// context are closed.
				return false;
			}
	
			// Extra properties are set first, so the fixed properties below replace any extra
			// entry with the same name.
			if (parameters != null && parameters.getExtraProperties() != null) {
				Set<String> keySet = parameters.getExtraProperties().keySet();
				for(String key:keySet) {
					String value = parameters.getExtraProperties().get(key);
					m.setStringProperty(key, value);
				}
			}
			
			m.setStringProperty("OIT_QUEUE_NAME", queueJndiName);
			m.setStringProperty("OIT_CONNECTION_NAME", connectionJndiName);
			m.setStringProperty("OIT_WEBLOGIC_NAME", System.getProperty("weblogic.Name"));

			m.setStringProperty(ConstantsJMS.MODUL_DESTI, modulDesti);
			m.setStringProperty(ConstantsJMS.OPERACIO, operacio);
			
			// redeliveryLimit is never negative at this point, so OIT_REINTENTS is set on every
			// message, as "0" when no retries were given.
			if (redeliveryLimit >= 0) { // 0 vol dir, no reintents
				m.setStringProperty(ConstantsJMS.OIT_REINTENTS, String.valueOf(redeliveryLimit));
			}
			if (timeToDeliver > 0) { // 0 vol dir, que no es especifica la opcio
				m.setStringProperty(ConstantsJMS.OIT_LLIURAMENT, String.valueOf(timeToDeliver));
			}
			if (priority >= 0) {
				m.setStringProperty(ConstantsJMS.OIT_PRIORITAT, String.valueOf(priority));
			}
	
			log.warn("Sending JMS message: connectionJndiName="+connectionJndiName+", queueJndiName="+queueJndiName);
			
			messageProducer.send(m);
			return true;
		} catch (NamingException e) {
			log.error(e, e);
		} catch (JMSException e) {
			log.error(e, e);
		} finally {
			// Resources are closed session first, then connection, then context. Each close
			// failure is ignored so the later closes still run.
			if (queueSession != null) {
				try {
					queueSession.close();
				} catch (JMSException ex) {
					// IGNOREM
				}
			}
			if (queueCon != null) {
				try {
					queueCon.close();
				}catch (JMSException ex) {
					// IGNOREM
				}
			}
			if (initialContext != null) {
				try {
					initialContext.close();
				} catch (NamingException ex) {
					// IGNOREM
				}
			}
		}
		return false;
	}
	@Override
	public String getConnectionUrl() {
		return connectionUrl;
	}
	@Override
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}
	public String getConnectionJndiName() {
		return connectionJndiName;
	}
	public void setConnectionJndiName(String connectionJndiName) {
		this.connectionJndiName = connectionJndiName;
	}
	public String getQueueJndiName() {
		return queueJndiName;
	}
	public void setQueueJndiName(String queueJndiName) {
		this.queueJndiName = queueJndiName;
	}

	

	

}
