/*
 * Tests the static LogUtil and EJCATLogUtil facades, which write to a static log service when one
 * is set and fall back otherwise. Because the service fields are static, netejar resets both after
 * each test so one test's service does not reach the next.
 */
package cat.gencat.justicia.log;

import static cat.gencat.justicia.log.EJCATLog4JLogTest.capturar;
import static org.junit.Assert.*;

import cat.gencat.justicia.common.util.JusticiaSystemException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Test;

public class LogUtilTest {

	@After
	public void netejar() {
		LogUtil.logService = null;
		EJCATLogUtil.logService = null;
	}

	@Test
	public void ejcatLogUtilEscriuAlServei() {
		StringWriter propia = capturar(LogUtilTest.class, Level.DEBUG);
		StringWriter perClasse = capturar(Integer.class, Level.DEBUG);
		StringWriter perDefecte = capturar(EJCATLogUtil.class, Level.DEBUG);
		// Before a service is set, this line reaches none of the captured loggers.
		EJCATLogUtil.info(this, "sense servei");
		new EJCATLogUtil().setLogService(new EJCATLog4JServiceImpl());
		// An object target logs under its class's logger, a Class under that class, and null under
		// EJCATLogUtil's logger. The parts are concatenated with null written as "null", so "id=",
		// 5, null gives "id=5null".
		EJCATLogUtil.debug(this, "id=", 5, null);
		EJCATLogUtil.info(Integer.class, "classe");
		EJCATLogUtil.error(null, "nul");
		EJCATLogUtil.fatal(null, "fatal");
		assertEquals(String.format("DEBUG - id=5null%n"), propia.toString());
		assertEquals(String.format("INFO - classe%n"), perClasse.toString());
		assertEquals(String.format("ERROR - nul%nFATAL - fatal%n"), perDefecte.toString());
	}

	@Test
	public void logUtilSortidaIConfiguracio() throws Exception {
		PrintStream consola = System.out;
		ByteArrayOutputStream sortida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sortida, true));
		try {
			// With no service, LogUtil prints the concatenated parts to System.out; that is why
			// System.out is swapped here and restored in finally.
			LogUtil.info(Integer.class, "a la ", "consola");
		} finally {
			System.setOut(consola);
		}
		assertEquals(String.format("a la consola%n"), sortida.toString());

		StringWriter servei = capturar(Integer.class, Level.DEBUG);
		new LogUtil().setLogService(new EJCATLog4JServiceImpl());
		LogUtil.warn(Integer.class, "al servei");
		assertEquals(String.format("WARN - al servei%n"), servei.toString());

		LogUtil config = new LogUtil();
		config.setLog4jConfig("log4j-prova.properties");
		// The second path is ignored once a configuration is set. The first one configures log4j
		// to write target/log4j-prova.log in the "||" layout read below.
		config.setLog4jConfig("altre.properties");
		assertEquals("log4j-prova.properties", config.getLog4jConfig());
		// the logger is at WARN: an error goes to log4j, not to the service or the console
		LogUtil.logService = null;
		LogUtil.error(LogUtilTest.class, "a log4j");
		String fitxer = new String(Files.readAllBytes(Paths.get("target/log4j-prova.log")));
		assertTrue(fitxer, fitxer.matches("[-0-9 :]+\\|\\|ERROR\\|\\|cat\\.gencat\\.justicia\\.log\\.LogUtilTest\\|\\|a log4j\\s+"));
	}

	@Test
	public void printaException() {
		StringWriter sortida = capturar(LogUtil.class, Level.DEBUG);
		new LogUtil().setLogService(new EJCATLog4JServiceImpl());
		// The expected text has "class <name>" on its first line, three "at" frames before the
		// cause's own text, and cause frames reaching this test method. The same text is logged
		// once at FATAL.
		String text = LogUtil.printaException(new JusticiaSystemException(new SQLException("ORA-00001")));
		assertTrue(text, text.startsWith("class cat.gencat.justicia.common.util.JusticiaSystemException\n"));
		String[] parts = text.split("java.sql.SQLException: ORA-00001");
		assertEquals(3, parts[0].split("        at ").length - 1);
		assertTrue(parts[1], parts[1].contains("at cat.gencat.justicia.log.LogUtilTest.printaException"));
		assertEquals("FATAL - " + text + System.getProperty("line.separator"), sortida.toString());

		// With a message, the logged text holds that message; a null exception yields an empty
		// string.
		LogUtil.printaException(new JusticiaSystemException(new SQLException(), "clau", "1", "el missatge", null));
		assertTrue(sortida.toString(), sortida.toString().contains("FATAL - el missatge\n"));
		assertEquals("", LogUtil.printaException(null));
	}
}
