/*
 * Stand-in for openFrame's Log4JServiceImpl (openFrame is not served by any registry): hands out a
 * Log4JLog over the log4j Logger of the class asked for.
 */
package net.opentrends.openframe.services.logging.log4j;

import net.opentrends.openframe.services.logging.Log;
import net.opentrends.openframe.services.logging.LoggingService;

import org.apache.log4j.LogManager;

public class Log4JServiceImpl implements LoggingService {
	public Log getLog(Class aClass) {
		return new Log4JLog(LogManager.getLogger(aClass));
	}
}
