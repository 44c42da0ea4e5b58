/*
 * Stand-in for openFrame's logging Log interface (openFrame is not served by any registry):
 * only the members this library calls.
 */
package net.opentrends.openframe.services.logging;

public interface Log {
	void debug(Object message);

	void info(Object message);

	void warn(Object message);

	void error(Object message);

	void fatal(Object message);
}
