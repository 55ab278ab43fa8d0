package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Deletes a Dropbox file or folder. The activity removes the row only after a successful delete.
 */
public class DropboxDeleteContent extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DropboxDeleteContent.class.getSimpleName();

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;
	private int mIndex;

	private Context mApplicationContext;

	private final ProgressDialog mDialog;

	private String mErrorMsg;

	public DropboxDeleteContent(Context context, DropboxAPI<?> dropboxAPI, String path, int index) {
		mApplicationContext = context.getApplicationContext();

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;
		mIndex = index;

		// Shown from the constructor, so the task must be created on the UI thread.
		mDialog = new ProgressDialog(context);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(mApplicationContext.getString(R.string.deleting));
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mDropboxAPI.delete(mPath);
			return true;
		} catch (DropboxException e) {
			// 404: nothing at that path.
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
			mActivity.onDropboxDeleteContentCompleted(mIndex);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
