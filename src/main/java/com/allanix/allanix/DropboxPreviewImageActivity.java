package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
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
 * - an image in the user's own Dropbox: "path", "fileName", "fileBytes" (long), fetched through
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

		setUpActionBar(fileName);

		mPreviewImage = (ImageView) findViewById(R.id.previewImage);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		String path = extras.getString("path");
		if (path != null) {
			new GetImageTask(path, extras.getLong("fileBytes")).execute();
		} else {
			String fileThumbUrl = extras.getString("fileThumbUrl");
			if (fileThumbUrl == null) {
				// No picture to load: the file type's icon, as in the chat row.
				int iconId = getResources().getIdentifier(extras.getString("fileIcon") + "_square", "drawable", getPackageName());
				mPreviewImage.setImageResource(iconId);
				mProgressBar.setVisibility(View.GONE);
			} else {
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

	private void setUpActionBar(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.actionbar_custom_preview, null);
		((TextView) customView.findViewById(R.id.title)).setText(title);
		actionBar.setCustomView(customView);

		ImageButton backButton = (ImageButton) customView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Downloads the file into memory, with its progress set against the expected size, and decodes
	 * it scaled down to at most about twice the screen's longer side.
	 */
	private class GetImageTask extends AsyncTask<Void, Long, Bitmap> {
		private String mPath;
		private long mFileBytes;
		private String mErrorMsg;

		GetImageTask(String path, long fileBytes) {
			mPath = path;
			mFileBytes = fileBytes;
			mProgressBar.setMax(100);
			mProgressBar.setProgress(0);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			DropboxAPI<?> api = DropboxFileManagerActivity.getDropboxApi();
			if (api == null) {
				mErrorMsg = "This app wasn't authenticated properly.";
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				api.getFile(mPath, null, out, new ProgressListener() {
					@Override
					public long progressInterval() {
						return 200;
					}

					@Override
					public void onProgress(long bytes, long total) {
						publishProgress(bytes);
					}
				});
				byte[] data = out.toByteArray();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int maxSide = 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
						getResources().getDisplayMetrics().heightPixels);
				int sampleSize = 1;
				while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
					sampleSize *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (bitmap == null) {
					mErrorMsg = "Dropbox error.  Try again.";
				}
				return bitmap;
			} catch (DropboxUnlinkedException e) {
				mErrorMsg = "This app wasn't authenticated properly.";
			} catch (DropboxServerException e) {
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
		protected void onProgressUpdate(Long... progress) {
			if (mFileBytes > 0) {
				mProgressBar.setProgress((int) (100.0 * progress[0] / mFileBytes + 0.5));
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mProgressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				mPreviewImage.setImageBitmap(bitmap);
			} else {
				showToast(mErrorMsg);
			}
		}
	}
}
