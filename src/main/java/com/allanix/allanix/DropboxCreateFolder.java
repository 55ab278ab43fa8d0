package com.allanix.allanix;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

/**
 * Makes sure a Dropbox folder exists before Settings opens it. A folder that already exists counts
 * as success.
 */
public class DropboxCreateFolder extends DropboxTask {

	private SettingsActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;

	public DropboxCreateFolder(Context context, DropboxAPI<?> dropboxAPI, String path) {
		super(context, R.string.loading_content);

		// The context must be a SettingsActivity.
		mActivity = (SettingsActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;
	}

	@Override
	void call() throws DropboxException {
		try {
			mDropboxAPI.createFolder(mPath);
		} catch (DropboxServerException e) {
			// 403 means something already exists at that path, which is the usual case after the
			// first time.
			if (e.error != DropboxServerException._403_FORBIDDEN) {
				throw e;
			}
		}
	}

	@Override
	void onSuccess() {
		mActivity.onDropboxCreateFolderCompleted();
	}
}
