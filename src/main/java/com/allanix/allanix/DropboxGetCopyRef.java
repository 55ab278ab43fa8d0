/*
 * Prepares a Dropbox file for sending in a background task. It creates a copy reference and a
 * shared link for the path, and for files with a thumbnail it reads the preview image URL from the
 * shared link's page. A progress dialog is shown from the constructor, so the task must be built
 * on the UI thread, and onPostExecute dismisses it. On success the collected fields and the
 * request code go to onDropboxGetCopyRefCompleted on the hosting ChatActivity or
 * DropboxFileManagerActivity. On a Dropbox failure the mapped message is logged and shown as a
 * toast.
 */
package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class DropboxGetCopyRef extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = DropboxGetCopyRef.class.getSimpleName();

    private Context mContext;

    private ShareConfirmationFragment.FragmentCallback mFragmentCallback;

    private DropboxAPI<?> mDropboxAPI;

    private String mFilePath;

    private String mFileIcon;
    private String mFileName;
    private String mFileSize;
    private String mFileBytes;
    /**
     * These three outputs are set by doInBackground and read in onPostExecute; mFileThumbUrl stays
     * null when there is no thumbnail or the page can't be read.
     */
    private String mFileCopyRef;
    private String mFileLink;
    private String mFileThumbUrl;

    private String mThumbExists;

    private Context mApplicationContext;

    private final ProgressDialog mDialog;

    private String mErrorMsg;

    private int mRequestCode;

    /**
     * thumbExists must be non-null, since doInBackground compares it with "true"; context must be
     * a ChatActivity or a DropboxFileManagerActivity for the result callback cast.
     */
    public DropboxGetCopyRef(ShareConfirmationFragment.FragmentCallback fragmentCallback,
                             Context context,
                             DropboxAPI<?> dropboxAPI,
                             String fileIcon,
                             String filePath,
                             String fileName,
                             String fileSize,
                             String fileBytes,
                             String thumbExists,
                             int requestCode) {

        // The application context supplies the dialog strings; the activity context is kept for
        // the dialog, the toast and the result callback.
        mApplicationContext = context.getApplicationContext();

        mContext = context;

        mFragmentCallback = fragmentCallback;

        mDropboxAPI = dropboxAPI;

        mFilePath = filePath;

        mFileIcon = fileIcon;
        mFileName = fileName;
        mFileSize = fileSize;

        mFileBytes = fileBytes;

        mThumbExists = thumbExists;

        mRequestCode = requestCode;

        mDialog = new ProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);

        // Only the dialog text depends on requestCode; the work is the same either way, and the
        // code is passed back unchanged to the callback.
        if (requestCode == CommonUtilities.SHARE) {
            mDialog.setMessage(mApplicationContext.getString(R.string.generating_link));
        } else {
            mDialog.setMessage(mApplicationContext.getString(R.string.sending_content));
        }

        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            // The copy reference and the shared link are requested in order; if either call
            // throws, nothing after it runs and the task reports failure.
            mFileCopyRef = mDropboxAPI.createCopyRef(mFilePath).copyRef;

            mFileLink = mDropboxAPI.share(mFilePath).url;

            // Any value other than "true" skips the page fetch and leaves the thumbnail URL null.
            if (mThumbExists.equals("true")) {

                // Read the preview image URL from the shared link page

                HtmlCleaner cleaner = new HtmlCleaner();

                HttpClient client = new DefaultHttpClient();

                HttpGet get = new HttpGet(mFileLink);

                HttpResponse response = null;

                // HTTP failures here are only printed; the task still succeeds with a copy ref and
                // a link but no thumbnail URL.
                try {

                    response = client.execute(get);

                    HttpEntity entity = response.getEntity();

                    InputStream isr = entity.getContent();

                    // ISO-8859-1 maps every byte to one character, so the page text is never
                    // rejected for its encoding.
                    BufferedReader br = new BufferedReader(new InputStreamReader(isr, "iso-8859-1"), 8);

                    // HtmlCleaner builds a tree from the page even if its markup is malformed, and
                    // the XPath below is evaluated against this node.
                    TagNode node = cleaner.clean(br);

                    try {
                        // Takes the content of the first og:image meta tag in the head and swaps
                        // "320x320" for "640x640" to get the larger preview. A URL without
                        // "320x320" is kept as is. A page without the tag leaves mFileThumbUrl null.
                        Object[] thumbUrls = node.evaluateXPath("/head/meta[@property='og:image']/@content");
                        if (thumbUrls.length > 0) {
                            mFileThumbUrl = thumbUrls[0].toString().replace("320x320", "640x640");
                        }
                    } catch (XPatherException e) {
                        e.printStackTrace();
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Closes the page's connection
                client.getConnectionManager().shutdown();
            }

            return true;

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            // File size too big
            mErrorMsg = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Upload canceled";
        } catch (DropboxServerException e) {
            // Server-side exception.  These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e. error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // Falls back to the raw error text when the server sent no user-facing message, so the
            // toast has something to show.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Network problem
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Unexpected server response
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        }

        // Reached only through one of the catches, with mErrorMsg filled from the matched
        // exception.
        return false;
   }

    @Override
    protected void onPostExecute(Boolean result) {

        // Any exception from dismissing the dialog is ignored, so the result is still delivered.
        try { mDialog.dismiss(); } catch(Exception ignore) { }

        if (result) {

            // Dispatches by simple class name: a ChatActivity gets the result directly, and any
            // other context is cast to DropboxFileManagerActivity.
            if (mContext.getClass().getSimpleName().equals(ChatActivity.class.getSimpleName())) {
                ChatActivity chatActivity = (ChatActivity)mContext;
                chatActivity.onDropboxGetCopyRefCompleted(mFileIcon, mFileName, mFilePath, mFileSize, mFileBytes, mFileCopyRef, mFileLink, mFileThumbUrl, mRequestCode);
            } else {
                DropboxFileManagerActivity dropboxFileManagerActivity = (DropboxFileManagerActivity)mContext;
                dropboxFileManagerActivity.onDropboxGetCopyRefCompleted(mFileIcon, mFileName, mFilePath, mFileSize, mFileBytes, mFileCopyRef, mFileLink, mFileThumbUrl, mRequestCode);
            }

        } else {

        	// One of the exceptions were thrown

            Log.d(TAG, "Error: " +  mErrorMsg);

            // Only failures show a toast, and it is built with the activity context.
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
