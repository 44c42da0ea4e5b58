/*
 * Stand-in for openFrame's PersistenceServiceException (openFrame is not served by any registry):
 * an unchecked persistence error whose message is its message key.
 */
package net.opentrends.openframe.services.persistence.exception;

import net.opentrends.openframe.services.exceptions.Layer;
import net.opentrends.openframe.services.exceptions.Subsystem;

public class PersistenceServiceException extends RuntimeException {

	public PersistenceServiceException(Throwable cause, String messageKey, Object[] params, Layer layer,
			Subsystem subsystem) {
		super(messageKey, cause);
	}

	public PersistenceServiceException(String messageKey, Object[] params, Layer layer) {
		super(messageKey);
	}
}
