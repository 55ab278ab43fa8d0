// Stands in for the Facebook SDK 3.x FacebookRequestError: the Graph error of a stand-in Request,
// or the connection failure (code -1, with the exception) when the server could not be reached.
package com.facebook;

public final class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;
	private final Exception exception;

	FacebookRequestError(int errorCode, String errorType, String errorMessage, Exception exception) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	public FacebookException getException() {
		return new FacebookException(errorMessage, exception);
	}

	@Override
	public String toString() {
		return "FacebookRequestError{code: " + errorCode + ", type: " + errorType + ", message: " + errorMessage + "}";
	}
}
