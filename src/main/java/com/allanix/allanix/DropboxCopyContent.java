/*
 * Copies a Dropbox file, given by a copy reference, into the user's Dropbox at a given path on a
 * background thread, while a modal progress dialog with a cancel button is shown. The constructor
 * builds and shows the dialog, doInBackground calls addFromCopyRef, and onPostExecute dismisses
 * the dialog, shows a toast and reports the outcome to the owning ChatActivity. The context passed
 * in must be a ChatActivity, since both the completion path and the cancel path cast it.
 */
package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.FileOutputStream;
import java.io.IOException;

public class DropboxCopyContent extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "DropboxCopy";
	private DropboxAPI<?> mApi;
	private final ProgressDialog mDialog;
	private String mFileCopyRef, mMessageId, mErrorMsg;
	private Context mContext, mApplicationContext;
	private FileOutputStream mFos;
	private String mFilePath;

	/**
	 * Set by the dialog's cancel button on the UI thread and checked once before the network call
	 * starts, so a cancel after that check does not stop addFromCopyRef.
	 */
	private boolean mCanceled;

	public DropboxCopyContent(Context context, DropboxAPI<?> myApi,
			String messageId, String fileCopyRef, String filePath) {
		mApplicationContext = context.getApplicationContext();
		mContext = context;
		mApi = myApi;
		mMessageId = messageId;
		mFileCopyRef = fileCopyRef;
		mFilePath = filePath;

		mDialog = new ProgressDialog(context);
		mDialog.setCanceledOnTouchOutside(false);
		// Back presses and outside touches are disabled, so the cancel button is the only way to
		// close the dialog early.
		mDialog.setCancelable(false);
		mDialog.setMessage(mApplicationContext
				.getString(R.string.saving_on_dropbox));
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				mApplicationContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCanceled = true;
						mErrorMsg = "Canceled";
						// onPostExecute is skipped, so only the call below reports the copy.
						cancel(true);
						if (mFos != null) {
							try {
								mFos.close();
							} catch (IOException e) {
							}
						}

						ChatActivity chatActivity = (ChatActivity) mContext;
						chatActivity.onDropboxCopyContentCompleted(false,
								mMessageId, null);
					}
				});
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCanceled) {
			return false;
		}
		try {
			mApi.addFromCopyRef(mFileCopyRef, mFilePath);
			return true;
		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			mErrorMsg = "User has unlinked";
		} catch (DropboxException e) {
			// Every other DropboxException gets the already-exists message as its toast text.
			mErrorMsg = mApplicationContext
					.getString(R.string.this_file_already_exists);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// Any error from dismissing is ignored, so the toast and the callback still run.
			mDialog.dismiss();
		} catch (Exception ex) {

		}
		if (result) {
			showToast(mApplicationContext
					.getString(R.string.content_saved_on_dropbox));
		} else {
			showToast(mErrorMsg);
		}

		ChatActivity chatActivity = (ChatActivity) mContext;
		// On success the target path is passed back, while the cancel path passes null instead.
		chatActivity.onDropboxCopyContentCompleted(result, mMessageId, mFilePath);
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mApplicationContext, msg,
				Toast.LENGTH_LONG);
		error.show();
	}
}
