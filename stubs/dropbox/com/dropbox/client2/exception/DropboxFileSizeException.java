// Stands in for the Dropbox SDK v1 DropboxFileSizeException: a file too big for the call.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
