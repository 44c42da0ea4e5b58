/*
 * Stand-in for openFrame's Log4JLog (openFrame is not served by any registry): a Log that writes
 * each level to the log4j Logger it is given, and asks that Logger which levels are enabled.
 */
package net.opentrends.openframe.services.logging.log4j;

import net.opentrends.openframe.services.logging.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JLog implements Log {
	private Logger logger;

	public Log4JLog(Logger logger) {
		this.logger = logger;
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void fatal(Object message) {
		logger.fatal(message);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return logger.isEnabledFor(Level.ERROR);
	}

	public boolean isFatalEnabled() {
		return logger.isEnabledFor(Level.FATAL);
	}
}
