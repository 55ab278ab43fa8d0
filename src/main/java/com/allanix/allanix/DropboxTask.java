package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

/**
 * One Dropbox call made off the UI thread behind a progress dialog. A failure shows its message in
 * a toast; a success calls onSuccess on the UI thread.
 */
abstract class DropboxTask extends AsyncTask<Void, Void, Boolean> {

	private final Context mApplicationContext;

	private final ProgressDialog mDialog;

	private String mErrorMsg;

	DropboxTask(Context context, int messageId) {
		mApplicationContext = context.getApplicationContext();

		// Shown from the constructor, so the task must be created on the UI thread.
		mDialog = new ProgressDialog(context);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(mApplicationContext.getString(messageId));
		mDialog.show();
	}

	/** The Dropbox call, on the background thread. */
	abstract void call() throws DropboxException;

	abstract void onSuccess();

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			call();
			return true;
		} catch (DropboxException e) {
			mErrorMsg = message(e);
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try { mDialog.dismiss(); } catch (Exception ignore) { }

		if (!result) {
			Toast.makeText(mApplicationContext, mErrorMsg, Toast.LENGTH_LONG).show();
		} else {
			onSuccess();
		}
	}

	private static String message(DropboxException e) {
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
