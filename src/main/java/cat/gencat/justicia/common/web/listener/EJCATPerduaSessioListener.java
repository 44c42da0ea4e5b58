/*
 * Logs HTTP session creation and destruction at warn level, optionally with the call stack that
 * created the session.
 */
package cat.gencat.justicia.common.web.listener;

import java.util.Date;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EJCATPerduaSessioListener implements HttpSessionListener {
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void sessionCreated(HttpSessionEvent event) {	
		log.warn("sessionCreated(): id="+event.getSession().getId());
		// Only when this system property equals exactly "S" is the stack captured, by forcing a
		// division by zero. It is logged as the session id followed by one "class:line=method"
		// line per frame.
		if ("S".equals(System.getProperty("ejcat.traceStackOnSessionCreated"))) {
			StringBuilder sb = new StringBuilder();
			try {
				int i=0;
				int j=1/i; // Provoquem Exception per tenir l'Stack
			}catch(Exception ex) {
				StackTraceElement[] stackTrace = ex.getStackTrace();
				sb.append(event.getSession().getId()+System.getProperty("line.separator"));
				for(StackTraceElement element:stackTrace) {
					sb.append(element.getClassName()+":"+element.getLineNumber()+"="+element.getMethodName()+System.getProperty("line.separator"));
				}
				log.warn(sb.toString());
			}
		}
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		// The dates are printed with Date.toString, in the server's default time zone.
		log.warn("sessionDestroyed(): id="+event.getSession().getId()+", creationTime="+new Date(event.getSession().getCreationTime())+", lastAccessedTime="+new Date(event.getSession().getLastAccessedTime()));
	}

}
