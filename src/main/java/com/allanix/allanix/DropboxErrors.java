package com.allanix.allanix;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

/**
 * The message the Dropbox tasks show for a failed call.
 */
final class DropboxErrors {

	private DropboxErrors() {
	}

	static String message(DropboxException e) {
		if (e instanceof DropboxUnlinkedException) {
			// This session wasn't authenticated properly or user unlinked
			return "This app wasn't authenticated properly.";
		} else if (e instanceof DropboxFileSizeException) {
			return "This file is too big to upload";
		} else if (e instanceof DropboxPartialFileException) {
			// We canceled the operation
			return "Upload canceled";
		} else if (e instanceof DropboxServerException) {
			// This gets the Dropbox error, translated into the user's language
			DropboxServerException.Error body = ((DropboxServerException) e).body;
			return body.userError != null ? body.userError : body.error;
		} else if (e instanceof DropboxIOException) {
			return "Network error.  Try again.";
		} else if (e instanceof DropboxParseException) {
			// Unexpected server response
			return "Dropbox error.  Try again.";
		}
		return "Unknown error.  Try again.";
	}
}
