/*
 * Stand-in for openFrame's ExceptionDetails (openFrame is not served by any registry): the error
 * code, message and properties that an exception carries.
 */
package net.opentrends.openframe.services.exceptions;

import java.util.Map;

public class ExceptionDetails {
	private String errorCode;
	private String errorMessage;
	private Map properties;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}
}
