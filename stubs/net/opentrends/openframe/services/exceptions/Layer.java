/*
 * Stand-in for openFrame's Layer (openFrame is not served by any registry): the layer an
 * exception is raised in.
 */
package net.opentrends.openframe.services.exceptions;

public enum Layer {
	SERVICES
}
