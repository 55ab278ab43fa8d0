package com.allanix.allanix;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Reads the Dropbox account's name and quota for the Settings rows. It also runs when Dropbox is
 * not linked, so a failure is silent: Settings already shows that Dropbox is not connected.
 */
public class DropboxGetAccountInfo extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DropboxGetAccountInfo.class.getSimpleName();

	private SettingsActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private DropboxAPI.Account mAccount;

	public DropboxGetAccountInfo(Context context, DropboxAPI<?> dropboxAPI) {
		// The context must be a SettingsActivity.
		mActivity = (SettingsActivity) context;
		mDropboxAPI = dropboxAPI;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mAccount = mDropboxAPI.accountInfo();
			return true;
		} catch (DropboxException e) {
			// Unlinked, network or server error: nothing is shown
			Log.d(TAG, "Error: " + e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result && mActivity != null) {
			// Used space counts both the user's own files and the shared folders.
			long used = mAccount.quotaNormal + mAccount.quotaShared;
			mActivity.onDropboxAccountInfoCompleted(mAccount.quota, mAccount.quota - used, used, mAccount.displayName);
		}
	}
}
