/*
 * Sends mail with EJCATSimpleMail through a GreenMail SMTP server on localhost port 3025 and
 * inspects what it received. "entorn" is set to "local" before each test because the mail class
 * loads its settings from that environment name. A new server per test starts with no messages.
 * GreenMail keeps one received copy per recipient, so the received counts also count CC and BCC
 * addresses.
 */
package cat.gencat.justicia.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class EJCATSimpleMailTest {
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	private GreenMail servidor = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));

	@Before
	public void iniciar() {
		// configuracio shows that an unknown entorn makes the constructor fail with IOException.
		System.setProperty("entorn", "local");
		servidor.start();
	}

	@After
	public void aturar() {
		servidor.stop();
		System.clearProperty("entorn");
		// entornFMO is cleared as well, because configuracio sets it.
		System.clearProperty("entornFMO");
	}

	/**
	 * Messages are multipart: part 0 is the body and part 1 is the first attachment.
	 */
	private static BodyPart part(MimeMessage missatge, int index) throws Exception {
		return ((Multipart) missatge.getContent()).getBodyPart(index);
	}

	@Test
	public void enviaText() throws Exception {
		// The four-argument send has no CC, BCC or attachments, yet the body still arrives as part
		// 0 of a multipart message.
		new EJCATSimpleMail().send("de@localhost", "a@localhost", "Assumpte", "Text del missatge");
		MimeMessage[] rebuts = servidor.getReceivedMessages();
		assertEquals(1, rebuts.length);
		assertEquals("de@localhost", rebuts[0].getFrom()[0].toString());
		assertEquals("Assumpte", rebuts[0].getSubject());
		assertEquals("Text del missatge", part(rebuts[0], 0).getContent());
	}

	@Test
	public void enviaFitxersATotsElsDestinataris() throws Exception {
		File fitxer = carpeta.newFile("informe.txt");
		Files.write(fitxer.toPath(), "contingut".getBytes());
		// Two comma-separated To addresses plus one CC and one BCC give four copies. The file
		// attachment is named by its base name.
		new EJCATSimpleMail().send("de@localhost", "a@localhost,b@localhost", "c@localhost", "d@localhost",
				"Assumpte", "Text", new String[] { fitxer.getPath() });
		MimeMessage[] rebuts = servidor.getReceivedMessages();
		assertEquals(4, rebuts.length);
		assertEquals("Text", part(rebuts[0], 0).getContent());
		assertEquals("informe.txt", part(rebuts[0], 1).getFileName());
		assertEquals("contingut", part(rebuts[0], 1).getContent());
	}

	@Test
	public void enviaAdjuntsDeMemoria() throws Exception {
		String clau = new File(carpeta.getRoot(), "adjunt.txt").getPath();
		Map<String, byte[]> adjunts = Collections.singletonMap(clau, "bytes".getBytes());
		EJCATSimpleMail mail = new EJCATSimpleMail();
		// For in-memory attachments the map key is a file path. The test expects the bytes to be
		// written to that path and the attachment to be named with the whole key.
		mail.send("de@localhost", "a@localhost", "", "", "Assumpte", "Text", adjunts);
		assertEquals("bytes", new String(Files.readAllBytes(new File(clau).toPath())));
		BodyPart adjunt = part(servidor.getReceivedMessages()[0], 1);
		assertEquals(clau, adjunt.getFileName());
		assertEquals("bytes", adjunt.getContent());
		mail.sendHTML("de@localhost", "a@localhost", "", "", "Assumpte", "<p>Text</p>", adjunts);
		assertEquals("bytes", part(servidor.getReceivedMessages()[1], 1).getContent());
		// no file descriptor of this process is left open on the attachment
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(new File(clau).getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	public void enviaHtml() throws Exception {
		EJCATSimpleMail mail = new EJCATSimpleMail();
		// A blank CC and a null BCC are accepted, and the HTML body is sent as "text/html;
		// charset=utf-8".
		mail.sendHTML("de@localhost", "a@localhost", " ", null, "Assumpte", "<p>Hola</p>", null);
		BodyPart cos = part(servidor.getReceivedMessages()[0], 0);
		assertEquals("text/html; charset=utf-8", cos.getContentType());
		assertEquals("<p>Hola</p>", cos.getContent());
		mail.sendHTML("de@localhost", "a@localhost", "c@localhost", "d@localhost", "Assumpte", "<p>Hola</p>", null);
		mail.sendHTML("de@localhost", "a@localhost", "", null, "Assumpte", "<p>Hola</p>", null);
		// a blank CC and BCC clear those of the send before: 1 + 3 + 1 copies
		assertEquals(5, servidor.getReceivedMessages().length);
	}

	@Test
	public void formesSegures() throws Exception {
		EJCATSimpleMail mail = new EJCATSimpleMail();
		// sendSafe and sendHTMLsafe return false instead of throwing, both for an unparsable
		// address and when the server is down.
		assertTrue(mail.sendSafe("de@localhost", "a@localhost", "Assumpte", "Text"));
		assertTrue(mail.sendHTMLsafe("de@localhost", "a@localhost", "", "", "Assumpte", "<p>Hola</p>", null));
		assertFalse(mail.sendSafe("de@localhost", "no es (una adreca", "Assumpte", "Text"));
		servidor.stop();
		assertFalse(mail.sendSafe("de@localhost", "a@localhost", "", "", "Assumpte", "Text", new String[0]));
		assertFalse(mail.sendHTMLsafe("de@localhost", "a@localhost", "", "", "Assumpte", "<p>Hola</p>", null));
	}

	@Test
	public void configuracio() throws Exception {
		// With entornFMO "S" the settings include an SMTP password, which the constructor logs as
		// "****" without its text. The first send fails until the server knows that user, which
		// shows the FMO settings log in to the server.
		System.setProperty("entornFMO", "S");
		StringWriter log = new StringWriter();
		Logger.getLogger(EJCATSimpleMail.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		EJCATSimpleMail mail = new EJCATSimpleMail(true);
		assertTrue(log.toString(), log.toString().contains("mail.smtp.password=****"));
		assertFalse(log.toString().contains("secret"));
		assertFalse(mail.sendSafe("de@localhost", "a@localhost", "Assumpte", "Text"));
		servidor.setUser("fmo@localhost", "fmo", "secret");
		assertTrue(mail.sendSafe("de@localhost", "a@localhost", "Assumpte", "Text"));
		assertEquals(1, servidor.getReceivedMessages().length);
		System.setProperty("entorn", "inexistent");
		try {
			new EJCATSimpleMail();
			fail();
		} catch (IOException e) {
		}
	}
}
