// Stands in for the Dropbox SDK v1 DropboxUnlinkedException: a call made on a session that is not linked.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("Session is not linked");
	}
}
