package com.allanix.allanix;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Renames a Dropbox file or folder by moving it to a new path in the same parent folder.
 */
public class DropboxRenameContent extends DropboxTask {

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mFromPath;
	private String mToPath;
	private int mIndex;

	public DropboxRenameContent(Context context, DropboxAPI<?> dropboxAPI, String fromPath, String toPath, int index) {
		super(context, R.string.renaming);

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mFromPath = fromPath;
		mToPath = toPath;
		mIndex = index;
	}

	@Override
	void call() throws DropboxException {
		// Fails with 403 when something already exists at the new path, 404 when the file is
		// gone, 507 when over quota.
		mDropboxAPI.move(mFromPath, mToPath);
	}

	@Override
	void onSuccess() {
		mActivity.onDropboxRenameCompleted(mIndex);
	}
}
