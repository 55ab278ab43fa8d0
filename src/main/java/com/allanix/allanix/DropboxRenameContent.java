package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

/**
 * Renames a Dropbox file or folder by moving it to a new path in the same parent folder.
 */
public class DropboxRenameContent extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DropboxRenameContent.class.getSimpleName();

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mFromPath;
	private String mToPath;
	private int mIndex;

	private Context mApplicationContext;

	private final ProgressDialog mDialog;

	private String mErrorMsg;

	public DropboxRenameContent(Context context, DropboxAPI<?> dropboxAPI, String fromPath, String toPath, int index) {
		mApplicationContext = context.getApplicationContext();

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mFromPath = fromPath;
		mToPath = toPath;
		mIndex = index;

		// Shown from the constructor, so the task must be created on the UI thread.
		mDialog = new ProgressDialog(context);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(mApplicationContext.getString(R.string.renaming));
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mDropboxAPI.move(mFromPath, mToPath);
			return true;
		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			mErrorMsg = "This app wasn't authenticated properly.";
		} catch (DropboxFileSizeException e) {
			// File size too big
			mErrorMsg = "This file is too big to upload";
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Upload canceled";
		} catch (DropboxServerException e) {
			// 403: something already exists at the new path; 404: the file is gone; 507: over quota.
			// This gets the Dropbox error, translated into the user's language
			mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			// Network problem
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			// Unexpected server response
			mErrorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try { mDialog.dismiss(); } catch (Exception ignore) { }

		if (!result) {
			showToast(mErrorMsg);
		} else if (mActivity != null) {
			mActivity.onDropboxRenameCompleted(mIndex);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
