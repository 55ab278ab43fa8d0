/*
 * Resolves a shared file link to a direct download URL in the background and opens a viewer chosen
 * by the icon name. Pictures go to an image preview activity with the thumbnail URL, sounds and
 * films to any app that handles audio or video, and all other files to a document preview
 * activity. A network failure sets a message that onPostExecute shows as a long toast, while a
 * malformed link fails with no message.
 */
package com.allanix.allanix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DropboxPreview extends AsyncTask<Void, Long, Boolean> {

	private static final String TAG = "DropboxPreview";
	private String mFileThumbUrl;	
	private String mFileName;
	private String mFileIcon;
	private String mFileLink;
	
	private String mErrorMsg;
    private FileOutputStream mFos;
    private boolean mCanceled;
    private Context mContext;
    private Context mApplicationContext;
    
    public DropboxPreview(Context context, String fileIcon, String fileName, String fileThumbUrl, String fileLink) {
        mApplicationContext = context.getApplicationContext();
        mContext = context;
        mFileIcon = fileIcon;
        mFileName = fileName;
        mFileThumbUrl = fileThumbUrl;
        mFileLink = fileLink;
    }

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCanceled) {
			return false;
		} else {
			try {
				URL url = new URL(mFileLink);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Redirects are not followed, so the Location header of the link's own reply can
				// be read.
				con.setInstanceFollowRedirects(false);
				// getHeaderField answers null on a network failure, so the reply is read first to throw it
				con.getResponseCode();
				// Resolve the shared link's redirect target into a direct download URL
				String fileUrl = con.getHeaderField("Location") + "?dl=1";
				con.disconnect();
				// The branch is picked by the icon name's suffix; an icon ending in "picture"
				// opens the image preview and leaves the resolved fileUrl unused.
				if (mFileIcon.endsWith("picture")) {
					Intent intentDropboxImagePreviewActivity = new Intent(mContext, DropboxPreviewImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fileIcon", mFileIcon);
					bundle.putString("fileName", mFileName);
					bundle.putString("fileThumbUrl", mFileThumbUrl);
					intentDropboxImagePreviewActivity.putExtras(bundle);
		            mContext.startActivity(intentDropboxImagePreviewActivity);
				}
				else if (mFileIcon.endsWith("sound")) {
					Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(fileUrl);
					mediaIntent.setDataAndType(uri,"audio/*");
					mContext.startActivity(mediaIntent);
				}
				else if (mFileIcon.endsWith("film")) {
					Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(fileUrl);
					mediaIntent.setDataAndType(uri,"video/*");
					mContext.startActivity(mediaIntent);
				}
				else {
					Intent intent = new Intent(mContext, DropboxPreviewDocActivity.class);
	            	intent.putExtra("fileUrl", fileUrl);
	            	intent.putExtra("fileName", mFileName);
	            	mContext.startActivity(intent); 
				}
	        	return true;
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mErrorMsg = "Network error.  Try again.";
			}

			return false;
		}
	}

	@Override
    protected void onPostExecute(Boolean result) {
		// Only the IOException path sets a message, so success and a malformed link show no toast.
		if (mErrorMsg != null) {
			Toast.makeText(mApplicationContext, mErrorMsg, Toast.LENGTH_LONG).show();
		}
    }

}
