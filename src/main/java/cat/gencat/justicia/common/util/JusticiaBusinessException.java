package cat.gencat.justicia.common.util;

import net.opentrends.openframe.services.exceptions.ExceptionDetails;

/**
 * Excepcio de negoci (comprovada). Les claus, el tipus i el missatge es guarden a l'ExceptionDetails.
 */
public class JusticiaBusinessException extends Exception {
	private ExceptionDetails exceptionDetails;

	public JusticiaBusinessException(String key, String tipus, String missatge, Object[] params) {
		super(missatge);
		exceptionDetails = JusticiaSystemException.crearDetalls(key, tipus, missatge);
	}

	public ExceptionDetails getExceptionDetails() {
		return exceptionDetails;
	}
}
