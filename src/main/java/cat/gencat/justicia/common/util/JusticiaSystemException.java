/*
 * Unchecked exception that carries an ExceptionDetails. crearDetalls stores the key as the error
 * code and the message as the error message, and puts both the type and the message into a
 * properties map under "tipus" and "missatge". JusticiaBusinessException builds its details
 * through the same method, and errorPath is set only through its setter.
 */
package cat.gencat.justicia.common.util;

import java.util.HashMap;
import java.util.Map;

import net.opentrends.openframe.services.exceptions.ExceptionDetails;

/**
 * Excepcio de sistema (no comprovada). Les claus, el tipus i el missatge es guarden a l'ExceptionDetails.
 */
public class JusticiaSystemException extends RuntimeException {
	private ExceptionDetails exceptionDetails;
	/**
	 * The DAO tests expect "errorConcurrencia" here after an update of an entity with a stale
	 * version.
	 */
	private String errorPath;

	/**
	 * Leaves exceptionDetails null, so after this constructor getExceptionDetails returns null.
	 */
	public JusticiaSystemException(Throwable cause) {
		super(cause);
	}

	public JusticiaSystemException(Throwable cause, String key, String tipus, String missatge, Object[] params) {
		super(missatge, cause);
		exceptionDetails = crearDetalls(key, tipus, missatge);
	}

	public JusticiaSystemException(String key, String tipus, String missatge, Object[] params) {
		super(missatge);
		exceptionDetails = crearDetalls(key, tipus, missatge);
	}

	static ExceptionDetails crearDetalls(String key, String tipus, String missatge) {
		ExceptionDetails ed = new ExceptionDetails();
		ed.setErrorCode(key);
		ed.setErrorMessage(missatge);
		Map<String, String> mp = new HashMap<String, String>();
		mp.put("tipus", tipus);
		mp.put("missatge", missatge);
		ed.setProperties(mp);
		return ed;
	}

	public ExceptionDetails getExceptionDetails() {
		return exceptionDetails;
	}

	public void setExceptionDetails(ExceptionDetails exceptionDetails) {
		this.exceptionDetails = exceptionDetails;
	}

	public String getErrorPath() {
		return errorPath;
	}

	public void setErrorPath(String errorPath) {
		this.errorPath = errorPath;
	}
}
