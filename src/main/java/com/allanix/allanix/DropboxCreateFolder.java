package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

/**
 * Makes sure a Dropbox folder exists before Settings opens it. A folder that already exists counts
 * as success.
 */
public class DropboxCreateFolder extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DropboxCreateFolder.class.getSimpleName();

	private SettingsActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;

	private Context mApplicationContext;

	private final ProgressDialog mDialog;

	private String mErrorMsg;

	public DropboxCreateFolder(Context context, DropboxAPI<?> dropboxAPI, String path) {
		mApplicationContext = context.getApplicationContext();

		// The context must be a SettingsActivity.
		mActivity = (SettingsActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;

		// Shown from the constructor, so the task must be created on the UI thread.
		mDialog = new ProgressDialog(context);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(mApplicationContext.getString(R.string.loading_content));
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mDropboxAPI.createFolder(mPath);
			return true;
		} catch (DropboxServerException e) {
			// 403 means something already exists at that path, which is the usual case after the
			// first time.
			if (e.error == DropboxServerException._403_FORBIDDEN) {
				return true;
			}
			mErrorMsg = DropboxErrors.message(e);
		} catch (DropboxException e) {
			mErrorMsg = DropboxErrors.message(e);
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try { mDialog.dismiss(); } catch (Exception ignore) { }

		if (!result) {
			showToast(mErrorMsg);
		} else if (mActivity != null) {
			mActivity.onDropboxCreateFolderCompleted();
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
