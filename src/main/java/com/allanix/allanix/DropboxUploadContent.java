package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxUploadContent extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "DropboxUploadContent";
    
    private DropboxAPI<?> mApi;
    private String mFilePath;
    private DropboxAPI.Entry mEntry;
    private File mFile;
    private long mFileLen;
    private String mErrorMsg;
    private Context mApplicationContext;
    private DropboxAPI.UploadRequest mRequest;
    private final ProgressDialog mDialog;
    private String mThumbExists;
    private ChatActivity mActivity;
    public DropboxUploadContent(Context context, DropboxAPI<?> api, String dropboxPath, File file) {
    	mApplicationContext = context.getApplicationContext();
    	// The context must be a ChatActivity; any other context throws ClassCastException here.
    	mActivity = (ChatActivity) context;
    	// The length is read once. It is both the declared upload size and the denominator of the
    	// progress bar.
    	mFileLen = file.length();
    	mApi = api;
        mFilePath = dropboxPath;
        mFile = file;

        // The dialog needs the activity context and is shown from the constructor, so the task
        // must be created on the UI thread.
        mDialog = new ProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        // Back and outside touches are ignored, so the Cancel button is the only way to stop the
        // upload.
        mDialog.setCancelable(false);        

        mDialog.setMax(100);
        mDialog.setMessage( mApplicationContext.getString(R.string.uploading) + " " + file.getName());
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setButton(ProgressDialog.BUTTON_POSITIVE, mApplicationContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // This only flags the task. The request itself is aborted in onProgressUpdate, and
                // AsyncTask then calls onCancelled instead of onPostExecute.
                cancel(true);
            }
        });

        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
        	FileInputStream fis = new FileInputStream(mFile);
            String path = mFilePath + "/" + mFile.getName();
            // Overwrite mode: an existing file at the same path is replaced rather than renamed.
            mRequest = mApi.putFileOverwriteRequest(path, fis, mFileLen,
                    new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            // Update the progress bar every half-second or so
                            return 500;
                        }
                        @Override
                        public void onProgress(long progress, long total) {
                            // Progress is in bytes sent, and onProgressUpdate converts it to
                            // percent.
                            publishProgress(progress);
                        }
                    });
            if (mRequest != null) {
                mEntry = mRequest.upload();
                try {
        	        fis.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
                return true;
            }

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            // File size too big to upload via the API
            mErrorMsg = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Upload canceled";
        } catch (DropboxServerException e) {
            // Server-side exception.  These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized, so we should unlink them.  You may want to
                // automatically log the user out in this case.
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found (or if it was the thumbnail, can't be
                // thumbnailed)
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Happens all the time, probably want to retry automatically.
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Probably due to Dropbox server restarting, should retry
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        } catch (FileNotFoundException e) {
            mErrorMsg = "Couldn't read the file";
        }
        
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Rounds to the nearest percent. For example, 524288 of 1048576 bytes gives 50.0 + 0.5,
        // which becomes 50. With a zero-length file the double division yields NaN (cast to 0) or
        // Infinity (cast to Integer.MAX_VALUE).
        int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
        mDialog.setProgress(percent);
        
        // Abort the upload once the task has been cancelled
        if (isCancelled()) {
            // Abort is only reached when a progress callback arrives after cancellation.
            mRequest.abort();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
            mDialog.dismiss();
        } catch (Exception e) {
            // The dialog may already be gone
        }

        if (result) {
            showToast( mApplicationContext.getString(R.string.content_successfully_uploaded));
            // Pass back the Entry
            if (mEntry != null && mActivity != null) {
            	// The size in bytes is passed as a string, and thumbExists as "true" or "false".
            	mActivity.onDropboxUploadContentCompleted(mEntry.icon, mEntry.fileName(), mEntry.path, mEntry.size, mEntry.bytes + "", mEntry.thumbExists?"true":"false");
            }
        } else {
            // Couldn't upload
        	Log.d(TAG,	"Error: " + mErrorMsg);
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

}
