package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads the metadata of a Dropbox directory in a background thread and lists
 * its entries, directories first, then files.
 */
public class DropboxGetContent extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = DropboxGetContent.class.getSimpleName();

    private DropboxFileManagerActivity mActivity;
    private DropboxAPI<?> mDropboxAPI;
    private String mPath;
    private ArrayList<String> mPathArrayList;
    private int mCurrentPathIndex;
    private String mFileLink;

    private ArrayList<HashMap<String, String>> mDropboxContentsArrayList = new ArrayList<HashMap<String, String>>();

    private Context mApplicationContext;

    private final ProgressDialog mDialog;

    private String mErrorMsg;

    public DropboxGetContent(Context context,
    		                 DropboxAPI<?> dropboxAPI,
    		                 String path,
    		                 ArrayList<String> pathArrayList,
    		                 int currentPathIndex,
                             String fileLink) {

        mApplicationContext = context.getApplicationContext();

        // The context must be a DropboxFileManagerActivity.
        mActivity = (DropboxFileManagerActivity)context;
        mDropboxAPI = dropboxAPI;
        mPath = path;
        mPathArrayList = pathArrayList;
        mCurrentPathIndex = currentPathIndex;
        mFileLink = fileLink;

        // The dialog is shown from the constructor, so the task must be created on the UI thread
        // with an activity context.
        mDialog = new ProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);

        mDialog.setMessage(mApplicationContext.getString(R.string.loading_content));

        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            // Get the metadata for a directory

            String hash = null;
            boolean list = true;

            // Asks for at most 1000 entries. A null hash means a full listing is always returned,
            // list=true includes the children, and a null rev means the latest revision.
            DropboxAPI.Entry dirent = mDropboxAPI.metadata(mPath, 1000, hash, list, null);

            // A path that is not a directory, or has no contents, still counts as success and
            // gives an empty list.
            if (!dirent.isDir || dirent.contents == null) {
                // It's not a directory, or there's nothing in it
                return true;
            }

            ArrayList<HashMap<String, String>> dropboxFilesArrayList = new ArrayList<HashMap<String, String>>();

            // mPathArrayList holds the visited paths, and the entry before mCurrentPathIndex is
            // the parent. Index 0 is the root, which gets no "up" row.
            if (mCurrentPathIndex > 0) {

                // We are not at the root directory, add an entry to take us to the parent directory

            	HashMap<String, String> parentDir = new HashMap<String, String>();

            	String parentPath = mPathArrayList.get(mCurrentPathIndex - 1);

                parentDir.put("path", parentPath);

                parentDir.put("is_dir", "parent");
                parentDir.put("icon", "ic_folder_parent");

                mDropboxContentsArrayList.add(parentDir);

                // For "/Photos/2014" this gives "2014". For the root, "" or "/", it gives an empty
                // name, shown as "Up to Dropbox".
                String parentDirName = parentPath.substring(parentPath.lastIndexOf("/") + 1);

                if (parentDirName.length() > 0) {
                    parentDir.put("file_name", "Up to " + parentDirName);
                } else {
                    parentDir.put("file_name", "Up to Dropbox");
                }

            }

            for (DropboxAPI.Entry ent: dirent.contents) {

                HashMap<String, String> item = new HashMap<String, String>();

                item.put("path", ent.path);

                item.put("file_name", ent.fileName());
                item.put("size", ent.size);

                item.put("bytes", "" + ent.bytes);

                item.put("rev", ent.rev);
                // Formatted with the device's short date format for the user's locale.
                item.put("modified", DateFormat.getDateFormat(mApplicationContext).format(new Date(ent.modified)));
                item.put("icon", ent.icon);
                item.put("mime_type", ent.mimeType);
                item.put("thumb_exists", ent.thumbExists ? "true" : "false");

                // Directories keep the server's order and go first. Files are held back and
                // appended after all directories.
                if (ent.isDir) {

                    // directory first

                    item.put("is_dir", "true");

                    mDropboxContentsArrayList.add(item);

                } else {
                    // queue it to be added to the files array list
                    item.put("is_dir", "false");
                    dropboxFilesArrayList.add(item);
                }
            }

            // Add the file entries to files array list after directory entries

            Iterator<HashMap<String, String>> it = dropboxFilesArrayList.iterator();

            while (it.hasNext()) {
                mDropboxContentsArrayList.add(it.next());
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
            // userError can be null; the raw error text is the fallback.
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

        // Reached only after one of the catches above. The list is then empty, because metadata()
        // is the first call that can throw.
        return false;
   }

    @Override
    protected void onPostExecute(Boolean result) {

        // dismiss() can throw if the activity's window is already gone; that is ignored.
        try { mDialog.dismiss(); } catch(Exception ignore) { }

        if (!result) {
            // When a file link is being fetched, a failure shows no toast.
            if (mFileLink == null) { //if we are getting a link, we'll fail silently
            	// One of the exceptions were thrown
                showToast(mErrorMsg);
            }
        }

        // The activity is called back on both success and failure.
        if (mActivity != null) {
            mActivity.onDropboxGetContentCompleted(result, mPath, mDropboxContentsArrayList, mFileLink);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
