package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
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
 * Loads one list row's thumbnail off the UI thread. It tries the in-memory map, then a cache file
 * named "<fileName>_<thumbSize>" in the app cache directory, and then Dropbox. The result is drawn
 * only if the row still shows the same position.
 */
public class DropboxGetThumbSmall extends AsyncTask<Void, Long, Boolean> {

	private static final String TAG = "DropboxGetThumb";
	private static final int CORNER_RADIUS = 25;
	
	private DropboxAPI<?> mApi;
	private Context mContext;
	private String mFilePath;
    private String mFileName;
    private ImageView mImageView;
    Map<String, Bitmap> imageCache;
    private Bitmap mBitmap;
    private int mThumbSize;
    private Integer mPosition;
    /**
     * Held weakly so a pending task does not keep a recycled or destroyed row view alive.
     * onPostExecute skips drawing when the view has been collected.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private FileOutputStream mFos;
    private Drawable mDrawable;
    private DropboxFileManagerSimpleAdapter mCallback;
    private DropboxFileManagerSimpleAdapter.ViewHolder mViewHolder;
    private String mErrorMsg;
    
    public DropboxGetThumbSmall(Context context, DropboxAPI<?> api, String path, String fileName, ImageView imageView, int thumbSize, Integer position, BaseAdapter callback, DropboxFileManagerSimpleAdapter.ViewHolder viewHolder) {
        // The application context is kept so the task never holds on to an Activity.
        mContext = context.getApplicationContext();
        mApi = api;
        mFilePath = path;
        mFileName = fileName;
        mImageView = imageView;
        // A new map is created per task, so every run starts with it empty.
        imageCache = new HashMap<String, Bitmap>();
        mThumbSize = thumbSize;
        mPosition = position;
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mCallback = (DropboxFileManagerSimpleAdapter) callback;
        mViewHolder = viewHolder;
    }
	
	// Determine the cache directory
    private static File getCacheDirectory(Context context) {
    	File cacheDir = context.getCacheDir();
    	if (!cacheDir.exists()) {
    		cacheDir.mkdirs();
    	}
    	return cacheDir;
    }
    
	@Override
	protected Boolean doInBackground(Void... params) {

        // First check if we have the bitmap in the in-memory cache
        File file = new File(getCacheDirectory(mContext), mFileName + "_" + mThumbSize);
        Bitmap bitmap = imageCache.get(file.getPath());
        if (bitmap == null)
        {
            // If we didn't have it in cache, then we get the bitmap from disk, if it exists
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                imageCache.put(file.getPath(), bitmap);
            }
        }
        
        if (bitmap == null) {
        	// If it's not in disk, get it from Dropbox
	        try {
	            DropboxAPI.ThumbSize ts = null;
	            // Rounds the requested size up to a Dropbox thumbnail size. For example, 100 gives
	            // ICON_128x128 and anything above 320 gives BESTFIT_960x640. Zero or negative
	            // sizes fall into the 64 bucket.
	            if (mThumbSize <= 64)
	                ts = DropboxAPI.ThumbSize.ICON_64x64;
	            else if (mThumbSize > 64 && mThumbSize <= 128)
	                ts = DropboxAPI.ThumbSize.ICON_128x128;
	            else if (mThumbSize > 128 && mThumbSize <= 256)
	                ts = DropboxAPI.ThumbSize.ICON_256x256;
	            else if (mThumbSize > 256 && mThumbSize <= 320)
	                ts = DropboxAPI.ThumbSize.BESTFIT_480x320;
	            else 
	            	ts = DropboxAPI.ThumbSize.BESTFIT_960x640;
	            	
	            String cachePath = getCacheDirectory(mContext) + "/" + mFileName + "_" + mThumbSize;
	            try {
	                // Opening the stream creates or truncates the cache file before any data
	                // arrives.
	                mFos = new FileOutputStream(cachePath);
	            } catch (FileNotFoundException e) {
	                mErrorMsg = "Couldn't create a local file to store the image";
	                return false;
	            }
	            mApi.getThumbnail(mFilePath, mFos, ts, DropboxAPI.ThumbFormat.JPEG, null);
	            // Decodes from the file just written. The result is null when the file holds no
	            // decodable image.
	            mDrawable = Drawable.createFromPath(cachePath);
	            
	            // We must have a legitimate picture
	            if (mDrawable != null) {
	                mBitmap = ((BitmapDrawable)mDrawable).getBitmap();
	                return true;
	            } 
	            else {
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
	            if (e.error == DropboxServerException._304_NOT_MODIFIED) {
	                // won't happen since we don't pass in revision with metadata
	            } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
	                // Unauthorized, so we should unlink them.  You may want to
	                // automatically log the user out in this case.
	            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
	                // Not allowed to access this
	            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
	                // path not found (or if it was the thumbnail, can't be
	                // thumbnailed)
	            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
	                // too many entries to return
	            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
	                // can't be thumbnailed
	            } else {
	                // user error
	            }
	            // The user-facing message is preferred, and the raw error text is only a fallback.
	            mErrorMsg = e.body.userError;
	            if ( mErrorMsg == null ) {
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
	        } finally {
	            if (mFos != null) {
	                try {
	                    mFos.close();
	                } catch (IOException e) {
	                }
	            }
	        }
	        
	        // We have some error. A cache file cut short is dropped, so the next load downloads it again.
	        file.delete();
	        return false;
        	
        } else {
        	mBitmap = bitmap;
        	return true;
        }
	}

	@Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
        	// View holders are reused by the adapter. Drawing only when the holder still carries
        	// the requested position keeps a late result out of another row.
        	if ((mViewHolder.position == mPosition) && mImageViewReference != null && mBitmap != null) {
            final ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
                // Set the circular bitmap to the imageview
            	CircleDrawable circleDrawable = new CircleDrawable(mBitmap, mThumbSize);
                imageView.setImageDrawable(circleDrawable);
            }
            
        }}
    }

}
