/*
 * Hands out EJCATLog4JLog instances as the service's logs, passing each one the configured
 * property key.
 */
package cat.gencat.justicia.log;

import net.opentrends.openframe.services.logging.Log;
import net.opentrends.openframe.services.logging.log4j.Log4JServiceImpl;

import org.apache.log4j.LogManager;

public class EJCATLog4JServiceImpl extends Log4JServiceImpl
{
    
    private String cacheKey;

	

	public Log getLog(Class aClass)
    {
		// A new log is built on each call; a null cacheKey leaves that log on its default key.
		EJCATLog4JLog log = new EJCATLog4JLog(aClass, LogManager.getLogger(aClass));
		log.setCacheKey(this.cacheKey);
		return log;
    }

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
