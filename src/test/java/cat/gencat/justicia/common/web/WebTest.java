/*
 * Drives the session-loss AJAX filter and the session listener with Spring's mock servlet objects,
 * reading their log4j output through capturar. capturar must run before the call under test so
 * that its lines are caught.
 */
package cat.gencat.justicia.common.web;

import static cat.gencat.justicia.log.EJCATLog4JLogTest.capturar;
import static org.junit.Assert.*;

import cat.gencat.justicia.Version;
import cat.gencat.justicia.common.web.filter.EJCATPerduaSessioAjaxFilter;
import cat.gencat.justicia.common.web.listener.EJCATPerduaSessioListener;

import java.io.StringWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Level;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class WebTest {

	@Test
	public void filtreDePeticionsAjax() throws Exception {
		StringWriter log = capturar(EJCATPerduaSessioAjaxFilter.class, Level.DEBUG);
		EJCATPerduaSessioAjaxFilter filtre = new EJCATPerduaSessioAjaxFilter();
		// init logs the library version, which the next assertion looks for.
		filtre.init(new MockFilterConfig());
		assertTrue(log.toString(), log.toString().contains("version=" + Version.getVersion()));

		MockHttpServletRequest sensesessio = new MockHttpServletRequest("POST", "/app/accio");
		sensesessio.setContextPath("/app");
		sensesessio.setAttribute("atr", "valor");
		sensesessio.addParameter("par", "1");
		sensesessio.setCookies(new Cookie("galeta", "x"));
		MockHttpServletResponse resposta = new MockHttpServletResponse();
		MockFilterChain cadena = new MockFilterChain();
		filtre.doFilter(sensesessio, resposta, cadena);
		// With no session the filter answers 406 and never calls the chain, which is why the chain
		// records no request.
		assertEquals(406, resposta.getStatus());
		assertNull(cadena.getRequest());
		// The logged line gives the context path as requestPath and attributes as name=value, but
		// only the names of parameters and cookies.
		assertTrue(log.toString(), log.toString().contains("FATAL - Peticio AJAX sense sessio=requestPath=/app "
				+ "requestURI=/app/accio attributes=[atr=valor] parameters=[par] cookies=[galeta]"));

		MockHttpServletRequest ambsessio = new MockHttpServletRequest();
		// With a session the filter passes the same request object down the chain and leaves the
		// mock's default status of 200.
		ambsessio.setSession(new MockHttpSession());
		resposta = new MockHttpServletResponse();
		filtre.doFilter(ambsessio, resposta, cadena);
		assertSame(ambsessio, cadena.getRequest());
		assertEquals(200, resposta.getStatus());
	}

	@Test
	public void listenerDeSessions() {
		StringWriter log = capturar(EJCATPerduaSessioListener.class, Level.DEBUG);
		EJCATPerduaSessioListener listener = new EJCATPerduaSessioListener();
		// Null servlet context and session id "S1".
		MockHttpSession sessio = new MockHttpSession(null, "S1");
		listener.sessionCreated(new HttpSessionEvent(sessio));
		assertEquals(String.format("WARN - sessionCreated(): id=S1%n"), log.toString());
		// The value "S" turns on a stack trace at session creation; the finally block clears it so
		// later tests run without it.
		System.setProperty("ejcat.traceStackOnSessionCreated", "S");
		try {
			listener.sessionCreated(new HttpSessionEvent(sessio));
		} finally {
			System.clearProperty("ejcat.traceStackOnSessionCreated");
		}
		// The trace follows the id and lists frames from the listener down to this test class.
		assertTrue(log.toString(), log.toString().contains(String.format("WARN - S1%n"
				+ "cat.gencat.justicia.common.web.listener.EJCATPerduaSessioListener:")));
		assertTrue(log.toString().contains(WebTest.class.getName() + ":"));
		listener.sessionDestroyed(new HttpSessionEvent(sessio));
		// Destruction logs the id together with the session's creation and last-access times.
		assertTrue(log.toString(), log.toString().contains("sessionDestroyed(): id=S1, creationTime="));
		assertTrue(log.toString(), log.toString().contains(", lastAccessedTime="));
	}
}
