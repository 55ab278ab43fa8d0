package com.allanix.allanix;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Deletes a Dropbox file or folder. The activity removes the row only after a successful delete.
 */
public class DropboxDeleteContent extends DropboxTask {

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;
	private int mIndex;

	public DropboxDeleteContent(Context context, DropboxAPI<?> dropboxAPI, String path, int index) {
		super(context, R.string.deleting);

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;
		mIndex = index;
	}

	@Override
	void call() throws DropboxException {
		// Fails with 404 when nothing is at that path.
		mDropboxAPI.delete(mPath);
	}

	@Override
	void onSuccess() {
		mActivity.onDropboxDeleteContentCompleted(mIndex);
	}
}
