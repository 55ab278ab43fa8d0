/*
 * Fills mPreviewImage in one of three ways, chosen from the launch extras. A "path" starts
 * GetImageTask, which downloads the Dropbox file into memory through DropboxFileManagerActivity's
 * static client and decodes it off the UI thread. Otherwise a "fileThumbUrl" is handed to the
 * shared ImageLoader. With neither, a drawable named after "fileIcon" is shown. Whichever branch
 * runs, the progress bar is hidden once loading ends, and errors appear as a toast instead of an
 * image.
 */
package com.allanix.allanix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;

/**
 * Shows a picture. Two callers, with different extras:
 * - a picture shared in a chat: "fileIcon", "fileName", "fileThumbUrl" (a web URL, may be null);
 * - an image in the user's own Dropbox: "path", "fileName" (and "fileBytes"), fetched through
 *   DropboxFileManagerActivity's client.
 */
public class DropboxPreviewImageActivity extends SherlockActivity {

	private static final String TAG = DropboxPreviewImageActivity.class.getSimpleName();

	private ImageView mPreviewImage;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_image);

		Bundle extras = getIntent().getExtras();
		String fileName = extras.getString("fileName");

		DropboxPreviewDocActivity.setUpActionBar(this, fileName);

		mPreviewImage = (ImageView) findViewById(R.id.previewImage);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		String path = extras.getString("path");
		// The path check comes first, so an intent carrying both "path" and "fileThumbUrl" loads
		// from Dropbox.
		if (path != null) {
			new GetImageTask(path).execute();
		} else {
			String fileThumbUrl = extras.getString("fileThumbUrl");
			if (fileThumbUrl == null) {
				// No picture to load: the file type's icon, as in the chat row.
				int iconId = getResources().getIdentifier(extras.getString("fileIcon") + "_square", "drawable", getPackageName());
				mPreviewImage.setImageResource(iconId);
				mProgressBar.setVisibility(View.GONE);
			} else {
				// Passing null options uses the loader's defaults. The progress bar is hidden on
				// failure, cancellation and completion, but not when loading starts.
				ImageLoader.getInstance().displayImage(fileThumbUrl, mPreviewImage, null, new ImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {}

					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						mProgressBar.setVisibility(View.GONE);
						showToast("Network error.  Try again.");
					}

					public void onLoadingCancelled(String imageUri, View view) {
						mProgressBar.setVisibility(View.GONE);
					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Downloads the file into memory and decodes it.
	 */
	private class GetImageTask extends AsyncTask<Void, Void, Bitmap> {
		private String mPath;
		/**
		 * Set only on the failure paths of doInBackground, and read in onPostExecute when the
		 * bitmap is null.
		 */
		private String mErrorMsg;

		GetImageTask(String path) {
			mPath = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Returns null when the file manager has not set up its client, which leads to the
			// authentication message.
			DropboxAPI<?> api = DropboxFileManagerActivity.getDropboxApi();
			if (api == null) {
				mErrorMsg = "This app wasn't authenticated properly.";
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole file is buffered in memory before decoding, so its size is limited by
				// available heap.
				api.getFile(mPath, null, out, null);
				byte[] data = out.toByteArray();
				// decodeByteArray returns null for bytes that are not a decodable image, such as
				// an empty file. In that case the message is set and null is returned.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					mErrorMsg = "Dropbox error.  Try again.";
				}
				return bitmap;
			} catch (DropboxUnlinkedException e) {
				mErrorMsg = "This app wasn't authenticated properly.";
			} catch (DropboxServerException e) {
				// The server's user-facing message is preferred, falling back to the raw error
				// text when it is null.
				mErrorMsg = e.body.userError;
				if (mErrorMsg == null) {
					mErrorMsg = e.body.error;
				}
			} catch (DropboxIOException e) {
				mErrorMsg = "Network error.  Try again.";
			} catch (DropboxException e) {
				mErrorMsg = "Unknown error.  Try again.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Hidden in both outcomes, before the image or the toast is shown.
			mProgressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				mPreviewImage.setImageBitmap(bitmap);
			} else {
				showToast(mErrorMsg);
			}
		}
	}
}
