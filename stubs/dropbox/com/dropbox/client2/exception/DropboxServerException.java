// Stands in for the Dropbox SDK v1 DropboxServerException: an error status from the Dropbox API, here
// raised by the stand-in itself (404 missing path, 403 path taken, 415 not an image, ...).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _304_NOT_MODIFIED = 304;
	public static final int _400_BAD_REQUEST = 400;
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _406_NOT_ACCEPTABLE = 406;
	public static final int _415_UNSUPPORTED_MEDIA = 415;

	/** The error body: error is the developer message, userError a message for the user (may be null). */
	public static class Error {
		public String error;
		public String userError;
	}

	/** HTTP status. */
	public final int error;
	public final Error body = new Error();

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		body.error = message;
	}
}
