package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Fetches a direct, expiring link to a Dropbox file so it can be played or previewed.
 */
public class DropboxGetMedia extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DropboxGetMedia.class.getSimpleName();

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;
	private String mFileName;
	private String mMimeType;
	private DropboxAPI.DropboxLink mDropboxLink;

	private Context mApplicationContext;

	private final ProgressDialog mDialog;

	private String mErrorMsg;

	public DropboxGetMedia(Context context, DropboxAPI<?> dropboxAPI, String path, String fileName, String mimeType) {
		mApplicationContext = context.getApplicationContext();

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;
		mFileName = fileName;
		mMimeType = mimeType;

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
			// false gives an http link: some Android players won't play https streams.
			mDropboxLink = mDropboxAPI.media(mPath, false);
			return true;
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
			// Called back only with a link: the activity reads its url at once.
			mActivity.onDropboxGetMediaCompleted(mDropboxLink, mFileName, mMimeType);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
