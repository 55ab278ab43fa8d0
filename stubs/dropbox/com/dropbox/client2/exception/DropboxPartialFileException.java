// Stands in for the Dropbox SDK v1 DropboxPartialFileException: a transfer stopped part way, here when an
// upload is aborted.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	/** Bytes transferred before the stop. */
	public final long available;

	public DropboxPartialFileException(long available) {
		super("Transfer stopped after " + available + " bytes");
		this.available = available;
	}
}
