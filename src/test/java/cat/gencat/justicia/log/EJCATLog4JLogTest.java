/*
 * Checks the log4j-backed Log from EJCATLog4JServiceImpl: level mapping, the LOGS_OIT time window,
 * filtered warnings, the exception format and EJCATLogLayout. Other test classes reuse capturar.
 * Each test logs through its own empty nested class, so its logger and captured writer stay
 * separate from the other tests'.
 */
package cat.gencat.justicia.log;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;

import net.opentrends.openframe.services.logging.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class EJCATLog4JLogTest {

	/** Adds a fresh appender to the class's logger, at the given level, and returns what it writes. */
	public static StringWriter capturar(Class<?> classe, Level nivell) {
		StringWriter sortida = new StringWriter();
		Logger logger = Logger.getLogger(classe);
		// Dropping earlier appenders means a second capturar on the same class replaces the
		// previous writer instead of writing each line twice. The SimpleLayout line is "LEVEL -
		// message" followed by the line separator.
		logger.removeAllAppenders();
		logger.setLevel(nivell);
		logger.addAppender(new WriterAppender(new SimpleLayout(), sortida));
		return sortida;
	}

	@After
	public void netejar() {
		System.clearProperty("LOGS_OIT");
	}

	@Test
	public void serveiDonaLogsAmbLaSevaClau() {
		EJCATLog4JServiceImpl servei = new EJCATLog4JServiceImpl();
		servei.setCacheKey("CLAU");
		Log log = servei.getLog(Nivells.class);
		// The cache key set on the service is passed on to the Log it hands out.
		assertEquals("CLAU", ((EJCATLog4JLog) log).getCacheKey());
		StringWriter sortida = capturar(Nivells.class, Level.DEBUG);
		log.debug("d");
		log.info("i");
		log.warn("w");
		log.error("e");
		log.fatal("f");
		assertEquals(String.format("DEBUG - d%nINFO - i%nWARN - w%nERROR - e%nFATAL - f%n"), sortida.toString());
	}

	static class Nivells {
	}

	@Test
	public void finestraDeLogs() {
		// The logger is at WARN, so the first info line is dropped. LOGS_OIT holds "<expiry in
		// ms>#<comma-separated names>". While the current time is before the expiry and "Finestra"
		// is listed, info and debug lines are written at FATAL. Once the expiry has passed, the
		// next call removes the property and drops the line.
		Log log = new EJCATLog4JServiceImpl().getLog(Finestra.class);
		StringWriter sortida = capturar(Finestra.class, Level.WARN);
		log.info("abans");
		System.setProperty("LOGS_OIT", (System.currentTimeMillis() + 60000) + "#Altra");
		log.info("altra classe");
		System.setProperty("LOGS_OIT", (System.currentTimeMillis() + 60000) + "#Altra,Finestra");
		log.info("info oberta");
		log.debug("debug oberta");
		System.setProperty("LOGS_OIT", (System.currentTimeMillis() - 1) + "#Finestra");
		log.info("caducada");
		assertNull(System.getProperty("LOGS_OIT"));
		String text = sortida.toString();
		assertTrue(text, text.contains("FATAL - info oberta") && text.contains("FATAL - debug oberta"));
		assertFalse(text, text.contains("abans") || text.contains("altra classe") || text.contains("caducada"));

		// with only fatal on, the window still lets a debug message through
		Logger.getLogger(Finestra.class).setLevel(Level.FATAL);
		System.setProperty("LOGS_OIT", (System.currentTimeMillis() + 60000) + "#Finestra");
		log.debug("nomes fatal");
		assertTrue(sortida.toString(), sortida.toString().endsWith(String.format("FATAL - nomes fatal%n")));
	}

	static class Finestra {
	}

	@Test
	public void avisosActivadedNoEsEscriuen() {
		Log log = new EJCATLog4JServiceImpl().getLog(Avisos.class);
		StringWriter sortida = capturar(Avisos.class, Level.DEBUG);
		// A warning whose text contains "activaded" is not written; other warnings are.
		log.warn("modul activaded");
		log.warn("modul actiu");
		assertEquals(String.format("WARN - modul actiu%n"), sortida.toString());
	}

	static class Avisos {
	}

	@Test
	public void tracaDeLesExcepcions() {
		Log log = new EJCATLog4JServiceImpl().getLog(Traces.class);
		StringWriter sortida = capturar(Traces.class, Level.DEBUG);
		// The outer trace has 25 frames and the cause has 2. The test expects only 20 outer
		// frames, then "caused by:" and the cause with both frames, each trace headed by "class
		// <name> : <message>".
		StackTraceElement[] linies = new StackTraceElement[25];
		Arrays.fill(linies, new StackTraceElement("Classe", "metode", "Classe.java", 1));
		SQLException causa = new SQLException("ORA-00001");
		causa.setStackTrace(Arrays.copyOf(linies, 2));
		IllegalStateException error = new IllegalStateException("ha fallat", causa);
		error.setStackTrace(linies);
		log.error(error);
		String text = sortida.toString();
		assertTrue(text, text.startsWith("ERROR - class java.lang.IllegalStateException : ha fallat"));
		String[] parts = text.split("caused by:");
		assertEquals(20, parts[0].split("   at Classe.metode").length - 1);
		assertTrue(parts[1], parts[1].trim().startsWith("class java.sql.SQLException : ORA-00001"));
		assertEquals(2, parts[1].split("   at ").length - 1);
		log.fatal(error);
		assertTrue(sortida.toString().contains("FATAL - class java.lang.IllegalStateException : ha fallat"));
	}

	static class Traces {
	}

	@Test
	public void formatDelLayout() {
		EJCATLogLayout layout = new EJCATLogLayout();
		// activateOptions is called before format. The expected line is date and time, level,
		// logger name and message, separated by "||".
		layout.activateOptions();
		String linia = layout.format(new LoggingEvent("x", Logger.getLogger("cat.prova"), Level.INFO, "missatge", null));
		assertTrue(linia, linia.matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|\\|INFO\\|\\|cat\\.prova\\|\\|missatge"
				+ System.getProperty("line.separator")));
	}
}
