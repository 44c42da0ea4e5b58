/*
 * Rejects any request that reaches it without an existing HTTP session, answering 406 and logging
 * the request, and passes every other request down the filter chain. doFilter checks for the
 * session without creating one, and uses printarRequest to build a one-line description for the
 * fatal log entry. init only logs the library version; the filter keeps no state besides its
 * logger and separator.
 */
package cat.gencat.justicia.common.web.filter;

import cat.gencat.justicia.Version;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EJCATPerduaSessioAjaxFilter implements Filter {
	private Log log = LogFactory.getLog(this.getClass());
	private final String FIELD_SEPARATOR = " ";

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			HttpServletRequest hsr = (HttpServletRequest) request;
			// getSession(false) returns null instead of creating a session, so a missing session
			// is detected rather than silently replaced.
			HttpSession session = hsr.getSession(false);
			if (session == null) {
				log.fatal("Peticio AJAX sense sessio=" + printarRequest(hsr));
				// Error 406: Not acceptable
				HttpServletResponse hsresp = (HttpServletResponse) response;
				hsresp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
				// Returning here stops the chain, so the target resource is not run without a
				// session.
				return;
			}
		} catch (Exception ex) {
			// Si fallem continuem amb la cadena de filtres
		}
		// Reached when a session exists, or when anything in the try threw, such as sendError on
		// an already committed response.
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		log.warn("init(): version=" + Version.getVersion());
	}
	
	@Override
	public void destroy() {
	}

	/**
	 * Builds text like "requestPath=/app requestURI=/app/x attributes=[] parameters=[id]
	 * cookies=[]". Attributes are shown with their values, but parameters and cookies by name
	 * only. If anything throws midway, the text built so far is returned.
	 */
	private String printarRequest(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();	
		try {
			sb.append("requestPath="+request.getContextPath());
			sb.append(FIELD_SEPARATOR);
			sb.append("requestURI="+request.getRequestURI());
			sb.append(FIELD_SEPARATOR);
			sb.append("attributes=[");
			Enumeration en = request.getAttributeNames(); 
			while (en.hasMoreElements() ){
				String key = String.valueOf(en.nextElement()); 
				Object value = request.getAttribute(key);  
				sb.append(key+"="+value);
				if (en.hasMoreElements()) {
					sb.append(",");
				}
			}
			sb.append("]");
			sb.append(FIELD_SEPARATOR);
			sb.append("parameters=[");
			en = request.getParameterNames(); 
			while (en.hasMoreElements() ){
				String key = String.valueOf(en.nextElement()); 
				sb.append(key);
				if (en.hasMoreElements()) {
					sb.append(",");
				}
			}
			sb.append("]");
			sb.append(FIELD_SEPARATOR);
			sb.append("cookies=[");
			if (request.getCookies() != null) {
				for (int i=0;i<request.getCookies().length;i++) {
					Cookie c = request.getCookies()[i];
					sb.append(c.getName());
					if (i<request.getCookies().length-1) {
						sb.append(",");
					}
				}
			}
			sb.append("]");
		}catch(Exception ex) {
			// IGNOREM EXCEPCIO
		}
		return sb.toString();
	}	
	    

}
