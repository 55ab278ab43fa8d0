// Stands in for the Dropbox SDK v1 DropboxIOException: an I/O failure, here reading or writing the account folder.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(IOException cause) {
		super(cause);
	}
}
