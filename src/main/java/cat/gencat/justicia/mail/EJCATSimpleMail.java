/*
 * Sends plain-text or HTML email through JavaMail, using SMTP settings read from a classpath
 * properties file chosen by the entorn and entornFMO system properties. The constructor loads
 * those settings, keeps the SMTP credentials when mail.smtp.auth is true, and builds one
 * MimeMessage bound to a Session that uses this object as its Authenticator. Every send method
 * fills that same message with sender, recipients, subject, a body part and optional attachments,
 * then hands it to Transport.send. Each sendSafe variant wraps a send variant, logging any
 * exception and returning false instead of throwing.
 */
package cat.gencat.justicia.mail;

import cat.gencat.justicia.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class EJCATSimpleMail extends Authenticator {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * Created once in the constructor and reused by every send call, each of which overwrites its
	 * headers and content, so overlapping calls on one instance act on the same message.
	 */
	private MimeMessage message;

	/**
	 * Set only when mail.smtp.auth is true; otherwise both stay null and are handed to the session
	 * as they are.
	 */
	private String user;

	private String password;

	public EJCATSimpleMail() throws AddressException, MessagingException, IOException {
		this(false);
	}

	/**
	 * With debugMode set, every loaded property is logged before the session is built.
	 */
	public EJCATSimpleMail(boolean debugMode) throws AddressException, MessagingException, IOException {
		log.warn("constructor(): version=" + Version.getVersion() + ", debugMode=" + debugMode);
		Properties props = new Properties();
		boolean esFMO = "S".equals(System.getProperty("entornFMO"));
		// For example, entorn=dev with entornFMO=S gives
		// classpath:mailconfig/mail.fmo.dev.properties, while any other entornFMO value gives
		// classpath:mailconfig/mail.dev.properties.
		String nombreFichero = "classpath:mailconfig/mail." + (esFMO ? "fmo." : "")
				+ System.getProperty("entorn") + ".properties";
		PropertiesLoaderUtils.fillProperties(props, new DefaultResourceLoader().getResource(nombreFichero));
		if (debugMode) {
			log.warn(nombreFichero + "=====================");
			Enumeration propertyNames = props.propertyNames();
			String propertyName;
			while (propertyNames.hasMoreElements()) {
				propertyName = String.valueOf(propertyNames.nextElement());
				// the SMTP password is never written to the log
				if ("mail.smtp.password".equals(propertyName)) {
					log.warn(propertyName + "=****");
				} else {
					log.warn(propertyName + "=" + props.getProperty(propertyName));
				}
			}
			log.warn("===================================");
		}
		// Boolean.valueOf is true only for the text "true" in any case, so a missing or misspelled
		// value leaves the credentials unset.
		Boolean auth = Boolean.valueOf(props.getProperty("mail.smtp.auth"));
		if (auth.booleanValue()) {
			user = props.getProperty("mail.smtp.user");
			password = props.getProperty("mail.smtp.password");
		}
		// Passing this as the Authenticator makes the session call getPasswordAuthentication
		// whenever the SMTP server asks for credentials.
		Session session = Session.getInstance(props, this);
		this.message = new MimeMessage(session);
	}

	/**
	 * Returns true once the message is handed to the transport, and false with the error logged
	 * for any exception.
	 */
	public boolean sendSafe(String from, String to, String cc, String bcc, String subject, String text, String[] files) {
		try {
			send(from, to, cc, bcc, subject, text, files);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Builds a multipart message whose first part is the plain text body; each entry of files is a
	 * file path attached in array order.
	 */
	public void send(String from, String to, String cc, String bcc, String subject, String text, String[] files)
			throws MessagingException {
		log.warn("send(): from=" + from + ", to=" + to + ", cc=" + cc + ", subject=" + subject);
		if (message != null) {
			message.setFrom(new InternetAddress(from));
			// The false flag parses the comma-separated list non-strictly.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			message.setSubject(subject);

			// create and fill the first message part
			MimeBodyPart bp1 = new MimeBodyPart();
			bp1.setText(text);

			// create the Multipart
			MimeMultipart mmp = new MimeMultipart();

			// add the message part
			mmp.addBodyPart(bp1);

			// create the second message part
			if (files != null && files.length > 0) {
				MimeBodyPart mbp2;
				String file;
				FileDataSource fds;
				for (int ind = 0; ind < files.length; ind++) {
					mbp2 = new MimeBodyPart();
					file = files[ind];
					// attach the file to the message
					fds = new FileDataSource(file);
					mbp2.setDataHandler(new DataHandler(fds));
					// The attachment name is the last path component of the file, not the full
					// path.
					mbp2.setFileName(fds.getName());
					mmp.addBodyPart(mbp2);
				}
			}

			// add the Multipart to the message
			message.setContent(mmp);

			// set the Date: header
			message.setSentDate(new Date());

			// Sends with the session's settings and authenticator; a refused address or a failed
			// connection surfaces as a MessagingException.
			Transport.send(message);
		}
	}

	public boolean sendSafe(String from, String to, String cc, String bcc, String subject, String text, Map attachs) {
		try {
			send(from, to, cc, bcc, subject, text, attachs);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Each map key is a file path and each value is the byte[] written to that file before it is
	 * attached.
	 */
	public void send(String from, String to, String cc, String bcc, String subject, String text, Map attachs)
			throws MessagingException, IOException {
		log.warn("send(): from=" + from + ", to=" + to + ", cc=" + cc + ", subject=" + subject);
		if (message != null) {
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			message.setSubject(subject);

			// create and fill the first message part
			MimeBodyPart bp1 = new MimeBodyPart();
			bp1.setText(text);

			// create the Multipart
			MimeMultipart mmp = new MimeMultipart();

			// add the message part
			mmp.addBodyPart(bp1);

			// create the second message part
			if (attachs != null && !attachs.isEmpty()) {
				MimeBodyPart mbp2;
				String fileName;
				FileDataSource fds;
				DataHandler dh;
				// Attachment order follows the map's own key iteration order.
				Iterator fileNames = attachs.keySet().iterator();
				while (fileNames.hasNext()) {
					mbp2 = new MimeBodyPart();
					fileName = (String) fileNames.next();
					// attach the file to the message
					fds = new FileDataSource(fileName);
					dh = new DataHandler(fds);
					// Opens the file at that path for writing through the FileDataSource, so the
					// bytes replace whatever the file held; the attachment is read back from the
					// file when the message is written out.
					try (OutputStream out = dh.getOutputStream()) {
						out.write((byte[]) attachs.get(fileName));
					}
					mbp2.setDataHandler(dh);
					// Unlike the array variant, the attachment name is the full map key, directory
					// part included.
					mbp2.setFileName(fileName);
					mmp.addBodyPart(mbp2);
				}
			}

			// add the Multipart to the message
			message.setContent(mmp);

			// set the Date: header
			message.setSentDate(new Date());

			Transport.send(message);
		}
	}

	/**
	 * Same failure handling as the other sendSafe variants, around sendHTML.
	 */
	public boolean sendHTMLsafe(String from, String to, String cc, String bcc, String subject, String text, Map attachs) {
		try {
			sendHTML(from, to, cc, bcc, subject, text, attachs);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public void sendHTML(String from, String to, String cc, String bcc, String subject, String text, Map attachs)
			throws MessagingException, IOException {
		log.warn("sendHTML(): from=" + from + ", to=" + to + ", cc=" + cc + ", subject=" + subject);
		if (message != null) {
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));

			// A blank CC or BCC is not parsed; it clears that header left by an earlier send.
			message.setRecipients(Message.RecipientType.CC, StringUtils.isNotBlank(cc) ? InternetAddress.parse(cc, false) : null);
			message.setRecipients(Message.RecipientType.BCC, StringUtils.isNotBlank(bcc) ? InternetAddress.parse(bcc, false) : null);

			message.setSubject(subject);
			message.setHeader("Content-Type", "text/html");

			// create and fill the first message part
			BodyPart bp1 = new MimeBodyPart();
			bp1.setText(text);
			// Replaces the plain text set just above, so the body goes out as UTF-8 HTML.
			bp1.setContent(text, "text/html; charset=utf-8");

			// create the Multipart
			Multipart mmp = new MimeMultipart();

			// add the message part
			mmp.addBodyPart(bp1);

			// create the second message part
			if (attachs != null && !attachs.isEmpty()) {
				MimeBodyPart mbp2;
				String fileName;
				FileDataSource fds;
				DataHandler dh;
				Iterator fileNames = attachs.keySet().iterator();
				while (fileNames.hasNext()) {
					mbp2 = new MimeBodyPart();
					fileName = (String) fileNames.next();
					// attach the file to the message
					fds = new FileDataSource(fileName);
					dh = new DataHandler(fds);
					try (OutputStream out = dh.getOutputStream()) {
						out.write((byte[]) attachs.get(fileName));
					}
					mbp2.setDataHandler(dh);
					mbp2.setFileName(fileName);
					mmp.addBodyPart(mbp2);
				}
			}

			// add the Multipart to the message
			message.setContent(mmp);

			// set the Date: header
			message.setSentDate(new Date());

			Transport.send(message);
		}
	}

	public boolean sendSafe(String from, String to, String subject, String text) {
		try {
			send(from, to, subject, text);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Sends the text alone, with empty CC and BCC lists and no attachments.
	 */
	public void send(String from, String to, String subject, String text) throws MessagingException {
		if (message != null)
			send(from, to, "", "", subject, text, new String[0]);
	}

	/**
	 * Returns the credentials stored by the constructor, null when authentication was off.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.user, this.password);
	}

}
