/*
 * Produces a circular thumbnail for a Dropbox file. doInBackground first looks in the app cache
 * directory for a file named after the file name and pixel size, and downloads the thumbnail there
 * through the Dropbox API only when that file doesn't decode. onPostExecute wraps the resulting
 * bitmap in a CircleDrawable and sets it on the image view if the view is still reachable through
 * its weak reference. The size arrives in density-independent units and is turned into pixels once
 * in the constructor; that pixel value sets both the cache file name and the Dropbox thumbnail
 * size.
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.allanix.widget.CircleDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a Dropbox thumbnail in a background thread, from the local cache if
 * present, and shows it as a circle in the given image view.
 */
public class DropboxGetThumb extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = DropboxGetThumb.class.getSimpleName();

    private static final int CORNER_RADIUS = 25;

    private Context mContext;

    private Drawable mDrawable;
    private Bitmap mBitmap;

    private ImageView mImageView;
    private DropboxAPI<?> mApi;

    /**
     * Pixel size after density scaling; it is part of the cache file name, so one file can have
     * several cached sizes.
     */
    private int mThumbSize;

    private Integer mPosition;

    private String mFilePath;
    private String mFileName;

    private FileOutputStream mFos;

    private String mErrorMsg;

    /**
     * Keyed by cache file path; it is created per task in the constructor, so it holds at most the
     * one bitmap this task decoded.
     */
    Map<String, Bitmap> imageCache;
    /**
     * Read in onPostExecute; a cleared reference means the view is not updated.
     */
    private final WeakReference< ImageView > imageViewReference;

    public DropboxGetThumb(Context context,
                           DropboxAPI<?> api,
                           String filePath,
                           String fileName,
                           ImageView imageView,
                           int thumbSize,
                           Integer position) {

        mContext = context.getApplicationContext();

        mApi = api;
        mFilePath = filePath;
        mFileName = fileName;
        mImageView = imageView;

        imageCache = new HashMap<String, Bitmap>();

        float scale = mContext.getResources().getDisplayMetrics().density;

        // Converts dp to pixels with rounding: thumbSize 50 at density 3.0 gives (int)150.5 = 150.
        mThumbSize = (int) (thumbSize * scale + 0.5f);

        mPosition = position;

        imageViewReference = new WeakReference< ImageView>(imageView);
    }

    /**
     * Creates the cache directory when it doesn't exist yet, so the file opened for writing below
     * has a parent.
     */
    private static File getCacheDirectory(Context context){
    	context.getCacheDir();
    	File appCacheDir = context.getCacheDir();
    	if(!appCacheDir.exists()){
    		appCacheDir.mkdirs();
    	}
    	return appCacheDir;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The cache file name joins the file name and the pixel size, so "a.jpg" at 150 px gives
        // "a.jpg_150"; the download later writes to this same name.
        final File myFile = new File(getCacheDirectory(mImageView.getContext()), mFileName + "_" + mThumbSize);

        Bitmap bitmap = imageCache.get(myFile.getPath());

        if (bitmap == null) {

            // decodeFile returns null when the file is missing or is not a decodable image, and
            // that leads to the download below.
            bitmap = BitmapFactory.decodeFile(myFile.getPath());

            if (bitmap != null) {
                imageCache.put(myFile.getPath(), bitmap);
            }

        }

        if (bitmap == null) {

            try {

                DropboxAPI.ThumbSize thumbSize = null;

                // Picks the smallest Dropbox size that covers the pixel size: 100 falls in 65–128
                // and requests ICON_128x128, and anything above 320 uses the 960x640 best fit.
                if (mThumbSize <= 64) {
                    thumbSize = DropboxAPI.ThumbSize.ICON_64x64;
                } else if (mThumbSize > 64 && mThumbSize <= 128) {
                    thumbSize = DropboxAPI.ThumbSize.ICON_128x128;
                } else if (mThumbSize > 128 && mThumbSize <= 256) {
                    thumbSize = DropboxAPI.ThumbSize.ICON_256x256;
                } else if (mThumbSize > 256 && mThumbSize <= 320) {
                    thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320;
                } else {
                    thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640;
                }

                // Same directory as the lookup above, since the activity and application contexts
                // share the app's cache directory.
                String localPath = getCacheDirectory(mContext) + "/" + mFileName + "_" + mThumbSize;

                try {
                    mFos = new FileOutputStream(localPath);
                } catch (FileNotFoundException e) {
                    // Couldn't open the cache file
                    mErrorMsg = "Couldn't create a local file to store the image";
                    return false;
                }

                Log.d(TAG, "thumbSize: " + thumbSize);
                // Streams the JPEG straight into the cache file, so a successful download also
                // fills the disk cache for later tasks.
                mApi.getThumbnail(mFilePath, mFos, thumbSize, DropboxAPI.ThumbFormat.JPEG, null);

                // Decodes the file just written; a null result means the data wasn't a readable
                // image, and the task fails.
                mDrawable = Drawable.createFromPath(localPath);

                if (mDrawable != null) {
                    mBitmap = ((BitmapDrawable)mDrawable).getBitmap();

                    return true;
                } else {
                    return false;
                }

            } catch (DropboxUnlinkedException e) {
                // The AuthSession wasn't properly authenticated or user unlinked.
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
                mErrorMsg = "Download canceled";
            } catch (DropboxServerException e) {
                // Server-side exception.  These are examples of what could happen,
                // but we don't do anything special with them here.
                if (e.error == DropboxServerException._304_NOT_MODIFIED)   {
                    // not modified
                } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    // Not allowed to access this
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // path not found (or if it was the thumbnail, can't be
                    // thumbnailed)
                } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                    // not acceptable
                } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                    // can't be thumbnailed
                } else {
                    // Something else
                }
                // This gets the Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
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
            } finally {
                // Runs on both success and failure, closing the cache file even after a return
                // value above has been chosen.
                if (mFos != null) {
                    try {
                        mFos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Reached only after one of the catches above. A cache file cut short is dropped, so the
            // next load downloads it again.
            myFile.delete();
            return false;

        } else {
            // Cache hit: there is no network call, and the decoded bitmap goes straight to
            // onPostExecute.
            mBitmap = bitmap;
            return true;
        }
   }

    @Override
    protected void onPostExecute(Boolean result) {
        // On failure the view keeps whatever image it already had.
        if (result && imageViewReference != null) {

            ImageView imageView = imageViewReference.get();

            if (imageView != null) {

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The bitmap is wrapped using the same pixel size that chose the download and the
                // cache file.
                CircleDrawable circleDrawable = new CircleDrawable(mBitmap, mThumbSize);

                imageView.setImageDrawable(circleDrawable);
            }

        }
    }

}
