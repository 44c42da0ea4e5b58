/*
 * Stand-in for openFrame's LoggingService interface (openFrame is not served by any registry):
 * only the members this library calls.
 */
package net.opentrends.openframe.services.logging;

public interface LoggingService {
	Log getLog(Class aClass);
}
