package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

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
		} catch (DropboxException e) {
			// 403: something already exists at the new path; 404: the file is gone; 507: over quota.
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
			mActivity.onDropboxRenameCompleted(mIndex);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
