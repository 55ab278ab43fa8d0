package com.allanix.allanix;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

/**
 * Fetches a direct, expiring link to a Dropbox file so it can be played or previewed.
 */
public class DropboxGetMedia extends DropboxTask {

	private DropboxFileManagerActivity mActivity;
	private DropboxAPI<?> mDropboxAPI;
	private String mPath;
	private String mFileName;
	private String mMimeType;
	private DropboxAPI.DropboxLink mDropboxLink;

	public DropboxGetMedia(Context context, DropboxAPI<?> dropboxAPI, String path, String fileName, String mimeType) {
		super(context, R.string.loading_content);

		// The context must be a DropboxFileManagerActivity.
		mActivity = (DropboxFileManagerActivity) context;
		mDropboxAPI = dropboxAPI;
		mPath = path;
		mFileName = fileName;
		mMimeType = mimeType;
	}

	@Override
	void call() throws DropboxException {
		// false gives an http link: some Android players won't play https streams.
		mDropboxLink = mDropboxAPI.media(mPath, false);
	}

	@Override
	void onSuccess() {
		// Called back only with a link: the activity reads its url at once.
		mActivity.onDropboxGetMediaCompleted(mDropboxLink, mFileName, mMimeType);
	}
}
