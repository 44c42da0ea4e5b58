/*
 * Stand-in for openFrame's Subsystem (openFrame is not served by any registry): the subsystem an
 * exception is raised in.
 */
package net.opentrends.openframe.services.exceptions;

public enum Subsystem {
	PERSISTENCE_SERVICES
}
