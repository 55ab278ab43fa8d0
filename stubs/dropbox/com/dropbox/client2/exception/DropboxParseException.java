// Stands in for the Dropbox SDK v1 DropboxParseException: an unreadable server reply (never thrown here).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
	public DropboxParseException(String message) {
		super(message);
	}
}
