/*
 * Sends messages through GenericQueueSender and the environment-based senders to a running JMS
 * server, then reads each one back from its queue by JNDI name to check the body and string
 * properties. All tests share one started connection from the factory "jms/prova_CF", opened once
 * in connectar, and every read opens and closes its own session. The server and the queue names
 * must exist before the tests run.
 */
package cat.gencat.justicia.jms;

import static org.junit.Assert.*;

import cat.gencat.justicia.jms.impl.GenericQueueSender;
import cat.gencat.justicia.jms.impl.OSBQueueSender;
import cat.gencat.justicia.jms.impl.WeblogicQueueSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueueSenderTest {
	private static final String URL = "t3://localhost:7001";
	private static InitialContext context;
	/**
	 * A connection must be started before its consumers receive anything, hence the start call in
	 * connectar.
	 */
	private static QueueConnection connexio;

	@BeforeClass
	public static void connectar() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ConstantsJMS.INITIAL_CONTEXT_FACTORY);
		context = new InitialContext(env);
		connexio = ((QueueConnectionFactory) context.lookup("jms/prova_CF")).createQueueConnection();
		connexio.start();
	}

	@After
	public void netejar() {
		// sendersPerEntorn sets "entorn"; clearing it after each test keeps the sender choice from
		// leaking into other tests.
		System.clearProperty("entorn");
	}

	/**
	 * Waits up to 5000 ms and returns null if nothing arrives, so a missing message shows up as a
	 * NullPointerException in the caller. Closing the session also closes its consumer.
	 */
	private static Message rebre(String cua) throws Exception {
		Session sessio = connexio.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			return sessio.createConsumer((Queue) context.lookup(cua)).receive(5000);
		} finally {
			sessio.close();
		}
	}

	@Test
	public void enviaAmbNomsIParametres() throws Exception {
		GenericQueueSender sender = new GenericQueueSender(URL, "jms/prova_CF", "jms/prova");
		// The module and operation arguments come back as MODUL_DESTI and OPERACIO, and the queue
		// name as OIT_QUEUE_NAME.
		assertTrue(sender.sendJmsMessage("MOD", "OP", "hola"));
		TextMessage m = (TextMessage) rebre("jms/prova");
		assertEquals("hola", m.getText());
		assertEquals("MOD", m.getStringProperty(ConstantsJMS.MODUL_DESTI));
		assertEquals("OP", m.getStringProperty(ConstantsJMS.OPERACIO));
		assertEquals("jms/prova", m.getStringProperty("OIT_QUEUE_NAME"));

		JMSParameters parametres = new JMSParameters();
		parametres.setReintents(3);
		parametres.setTempsLliurament(1000);
		parametres.setPrioritat(7);
		parametres.setExtraProperties(Collections.singletonMap("CLAU", "valor"));
		// Each JMSParameters value arrives as a string property: 3 retries gives "3", 1000 gives
		// "1000" and priority 7 gives "7". Extra properties are copied by key, and the priority is
		// also set as the JMS priority.
		assertTrue(sender.sendJmsMessage("MOD", "OP", "amb parametres", parametres));
		m = (TextMessage) rebre("jms/prova");
		assertEquals("3", m.getStringProperty(ConstantsJMS.OIT_REINTENTS));
		assertEquals("1000", m.getStringProperty(ConstantsJMS.OIT_LLIURAMENT));
		assertEquals("7", m.getStringProperty(ConstantsJMS.OIT_PRIORITAT));
		assertEquals("valor", m.getStringProperty("CLAU"));
		assertEquals(7, m.getJMSPriority());
	}

	@Test
	public void cossosDelMissatge() throws Exception {
		GenericQueueSender sender = new GenericQueueSender(URL, "jms/cossos_CF", "jms/cossos");
		ArrayList<String> cos = new ArrayList<String>(Arrays.asList("a", "b"));
		// A serializable list goes as an ObjectMessage. A null body still sends a text message
		// whose text is only digits, and a non-serializable Object makes the send return false
		// instead of throwing.
		assertTrue(sender.sendJmsMessage("MOD", "OP", cos));
		assertEquals(cos, ((ObjectMessage) rebre("jms/cossos")).getObject());
		assertTrue(sender.sendJmsMessage("MOD", "OP", null));
		assertTrue(((TextMessage) rebre("jms/cossos")).getText().matches("\\d+"));
		assertFalse(sender.sendJmsMessage("MOD", "OP", new Object()));
	}

	@Test
	public void nomsPerDefecteDeCadaEnviament() throws Exception {
		// Without names, each send derives them from the destination module. Module "B" goes to
		// the queue "foreignjms/modulB" through the factory "foreignjms/modulB_CF", which comes
		// back as OIT_CONNECTION_NAME.
		GenericQueueSender sender = new GenericQueueSender();
		sender.setConnectionUrl(URL);
		assertTrue(sender.sendJmsMessage("A", "OP", "per A"));
		assertTrue(sender.sendJmsMessage("B", "OP", "per B"));
		assertEquals("per A", ((TextMessage) rebre("foreignjms/modulA")).getText());
		Message m = rebre("foreignjms/modulB");
		assertEquals("B", m.getStringProperty(ConstantsJMS.MODUL_DESTI));
		assertEquals("foreignjms/modulB_CF", m.getStringProperty("OIT_CONNECTION_NAME"));
	}

	@Test
	public void sendersPerEntorn() throws Exception {
		// With entorn "local" the two senders reach "jms/wls" and "jms/osb". A blank module, the
		// entorn "JUFOR" and a generic sender with no connection URL all make the send return
		// false.
		System.setProperty("entorn", "local");
		assertTrue(new WeblogicQueueSender().sendJmsMessage("MOD", "OP", "wls"));
		assertEquals("wls", ((TextMessage) rebre("jms/wls")).getText());
		OSBQueueSender osb = new OSBQueueSender();
		assertTrue(osb.sendJmsMessage("MOD", "OP", "osb"));
		assertEquals("osb", ((TextMessage) rebre("jms/osb")).getText());
		assertFalse(osb.sendJmsMessage(" ", "OP", "osb"));
		System.setProperty("entorn", "JUFOR");
		assertFalse(osb.sendJmsMessage("MOD", "OP", "osb"));
		assertFalse(new GenericQueueSender().sendJmsMessage("MOD", "OP", "sense context"));
	}
}
