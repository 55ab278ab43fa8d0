/*
 * Confirmation sheet shown before a file from the DROPBOX, GALLERY or CAMERA source is shared with
 * a chat user. onCreate caches the host activity and its fragment manager, sizes pictures from
 * screen density and copies the source-specific arguments. onCreateView fills the thumbnail, round
 * user picture, file name and user name, and wires a swipe-down gesture plus Send and Cancel
 * buttons. Send hands the work to the host: for DROPBOX, DropboxFileManagerActivity fetches a copy
 * ref and a callback later detaches this fragment; the other sources send through ChatActivity and
 * detach at once. Both buttons log analytics through the tracker that onStart obtains.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.Locale;

public class ShareConfirmationFragment extends Fragment {
	private final static String TAG = "ShareConfirmationFragment";
	
	private int mFileSource;
	private String mId;
	private String mFbId;
	private String mFbName;
	private String mFilePath;
	private String mFileIcon;
	private String mFileName;
	private String mFileSize;
	private String mFileBytes;
	private String mFileCopyRef;
	private String mFileLink;
	private String mThumbExists;
	private Fragment mFragment;
	private Activity mActivity;
	private View mView;
	private ChatActivity mChatActivity;
	private DropboxFileManagerActivity mDropboxFileManagerActivity;	
	private FragmentManager mFragmentManager;	

	private float mDensity; 
	private int mPictureSize;
	private int mUserPictureSize;
	/**
	 * Unscaled dp size handed to DropboxGetThumb, unlike the pixel sizes beside it.
	 */
	private int mPictureDp;
	
	Tracker mTracker;
    /**
     * Value sent with every analytics event; it stays 0.
     */
    Long mEventOpt = (long) 0;
	
	// Select callback interface
    public interface FragmentCallback {
        /**
         * Lets the host report back when its copy-ref work finishes, passing the thumbnail URL.
         */
        void onTaskDone(String fileThumbUrl);
    }
	

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mFragment = this;
    	mActivity = getActivity();
    	
    	// Matched by simple class name; any other host is cast to DropboxFileManagerActivity, so
    	// the fragment can only be attached to one of these two activities.
    	if (mActivity.getClass().getSimpleName().equals(ChatActivity.class.getSimpleName())) {
    		mChatActivity = (ChatActivity) mActivity;    	
    		mFragmentManager = mChatActivity.getSupportFragmentManager(); 		
    	} else {
    		mDropboxFileManagerActivity = (DropboxFileManagerActivity) mActivity;
    		mFragmentManager = mDropboxFileManagerActivity.getSupportFragmentManager();
    	}
    	
        mDensity = getResources().getDisplayMetrics().density;	
		// Low-density screens get smaller pictures: at density 0.75 the picture is 75 px and the
		// user picture 22 px (30 × 0.75 truncated), while at 2.0 they are 320 px and 100 px.
		if (mDensity < 1) {
			mPictureSize = (int) (100 * mDensity);
			mPictureDp = 100;
			mUserPictureSize = (int) (30 * mDensity);
		}
		else {
			mPictureSize = (int) (160 * mDensity);
			mPictureDp = 160;
			mUserPictureSize = (int) (50 * mDensity);
		}
		
		// The arguments must hold "source". Only DROPBOX reads icon, size, bytes and thumbExists;
		// for the other sources those fields stay null, so later code touches them only under
		// DROPBOX.
		mFileSource = getArguments().getInt("source"); 
        switch (mFileSource) {
        case CommonUtilities.DROPBOX:		
			mId = getArguments().getString("_id");
			mFbId = getArguments().getString("fb_id");
			mFbName = getArguments().getString("fb_name");
			mFilePath = getArguments().getString("filePath");
			mFileName = getArguments().getString("fileName"); 
			mFileIcon = getArguments().getString("fileIcon"); 
			mFileSize = getArguments().getString("fileSize");
			mFileBytes = getArguments().getString("fileBytes");
			mThumbExists = getArguments().getString("thumbExists");
	        break;
        case CommonUtilities.GALLERY:     	
        	mFbId = getArguments().getString("fb_id");
			mFbName = getArguments().getString("fb_name");
			mFilePath = getArguments().getString("filePath");
			mFileName = getArguments().getString("fileName");
	        break;
        case CommonUtilities.CAMERA:
    		mFbId = getArguments().getString("fb_id");
			mFbName = getArguments().getString("fb_name");
			mFilePath = getArguments().getString("filePath");
			mFileName = getArguments().getString("fileName");
	        break;
        }
        
    }

   
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {       	
    	
    	 mView = inflater.inflate(R.layout.share_confirmation, container, false);

    	// Hide the fragment on swipe down
 	   final android.view.GestureDetector gesture = new android.view.GestureDetector(getActivity(),
	            new android.view.GestureDetector.SimpleOnGestureListener() {

	            @Override
	            public boolean onDown(MotionEvent e) {
	                // Returning true from onDown keeps the detector tracking the gesture;
	                // otherwise onFling would never fire.
	                return true;
	            }

	            @Override
	            public boolean onFling(MotionEvent e1, MotionEvent e2,
	                    float velocityX, float velocityY) {
	                try {

	                    if (e2.getRawY() > e1.getRawY()) {
	                    	hideFragment();	
	 
	                    }
	                } catch (Exception e) {
	                }
	                return super.onFling(e1, e2, velocityX, velocityY);
	            }


	    });
	   
        mView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }

        });  	
    	
    	final Typeface typefaceMedium = Typeface.createFromAsset(mActivity.getAssets(),"fonts/din_medium.ttf");
    	
    	// FILE THUMB
    	final ImageView fileThumb = (ImageView) mView.findViewById(R.id.fileThumb);
    	
    	if (mFileSource == CommonUtilities.DROPBOX) {
	    
			// A DROPBOX argument bundle must include thumbExists, because it is dereferenced here.
			if (mThumbExists.equals("true")) {
				DropboxGetThumb dropboxGetThumb = new DropboxGetThumb(
			    		mDropboxFileManagerActivity, mDropboxFileManagerActivity.getDropboxAPI(), 
			    		mFilePath, mFileName, fileThumb, mPictureDp, null);	
				dropboxGetThumb.execute();
				
			} else {
	    		// The drawable is looked up by name at runtime: an icon named x maps to the
	    		// drawable x_circle.
	    		int resID = getResources().getIdentifier(mFileIcon + "_circle", "drawable", mActivity.getPackageName());
	    		fileThumb.setImageResource(resID);		
	    	}  
    	}

    	// USER PICTURE
    	final ImageView userPicture = (ImageView) mView.findViewById(R.id.userPicture);	

    	// Get the picture of this user from Facebook
   		final String imageUrl = "http://graph.facebook.com/" + mFbId
        		+ "/picture" + "?width=" + mUserPictureSize + "&height=" + mUserPictureSize;
    	
        ImageLoader.getInstance().displayImage(imageUrl, userPicture, null, new ImageLoadingListener() {
        	

        	@Override
            public void onLoadingStarted(String imageUri, View view) {
        	}
        	
        	@Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        		
            }
        	
            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {

            	// The loaded bitmap is shown as a round drawable at the same pixel size it was
            	// requested at.
            	if (loadedImage != null) {
            	ImageView imageView = (ImageView) view;
            	CircleDrawable circleDrawable = new CircleDrawable(loadedImage,
            			mUserPictureSize);
            	imageView.setImageDrawable(circleDrawable);
            	}
            
            }

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
        });


        // FILE NAME
    	final TextView fileName = (TextView) mView.findViewById(R.id.fileName);
    	fileName.setText(mFileName);


    	// USER NAME
    	final TextView userName = (TextView) mView.findViewById(R.id.userName);
    	// Upper-cased using the device's default locale.
    	userName.setText(mFbName.toUpperCase(Locale.getDefault()));


    	// SEND BUTTON
		final Button sendButton = (Button) mView.findViewById(R.id.sendButton);
		sendButton.setTypeface(typefaceMedium);		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				
		        switch (mFileSource) {
		        case CommonUtilities.DROPBOX:		            		            
		            
		            // Hiding is deferred to this callback, so the sheet stays visible until the
		            // host finishes the copy-ref request.
		            FragmentCallback fragmentCallback = new FragmentCallback()
		            {
		                public void onTaskDone(String fileThumbUrl)
		                {
		                	onDropboxGetCopyRefCompleted(fileThumbUrl);
		                }
		            };
		        	
					mDropboxFileManagerActivity.getCopyRef(mFileIcon, mFileName, mFilePath,
							mFileSize, mFileBytes, mThumbExists, fragmentCallback, CommonUtilities.SEND);	

					Log.d(TAG, "Share - " + "Success_Share" + " - " + "Share_Dropbox");
					// The success event is sent as soon as the request is issued, before its
					// outcome is known.
					mTracker.sendEvent("Share", "Success_Share", "Share_Dropbox", mEventOpt);	
					Log.d(TAG, "Share_File - " + mFileIcon + " - " + "File_Type");
					mTracker.sendEvent("Share_File", mFileIcon, "File_Type", mEventOpt);
					break;
		        case CommonUtilities.GALLERY:
		        	// Gallery and camera take the same path; only the analytics label differs.
		        	mChatActivity.sendFileFromDevice(mFilePath);
		        	hideFragment();
		        	
					Log.d(TAG, "Share - " + "Success_Share" + " - " +  "Share_Gallery");
					mTracker.sendEvent("Share", "Success_Share", "Share_Gallery", mEventOpt);	
		        	break;
		        case CommonUtilities.CAMERA:
		        	mChatActivity.sendFileFromDevice(mFilePath);
		        	hideFragment();
 
					Log.d(TAG, "Share - " + "Success_Share" + " - " +  "Share_Camera");
					mTracker.sendEvent("Share", "Success_Share", "Share_Camera", mEventOpt);	
		        	break;
		        }

				
	        }
	    });


		// CANCEL BUTTON
		final Button cancelButton = (Button) mView.findViewById(R.id.cancelButton);
		cancelButton.setTypeface(typefaceMedium);		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {	

				// The sheet is detached first; the abandon event is logged afterwards for the
				// current source.
				hideFragment();	
				
		        switch (mFileSource) {
		        case CommonUtilities.DROPBOX:		            		            
					Log.d(TAG, "Share - " + "Abandon_Share" + " - " + "Share_Dropbox");
					mTracker.sendEvent("Share", "Abandon_Share", "Share_Dropbox", mEventOpt);	
					break;
		        case CommonUtilities.GALLERY:
					Log.d(TAG, "Share - " + "Abandon_Share" + " - " +  "Share_Gallery");
					mTracker.sendEvent("Share", "Abandon_Share", "Share_Gallery", mEventOpt);	
		        	break;
		        case CommonUtilities.CAMERA:
					Log.d(TAG, "Share - " + "Abandon_Share" + " - " +  "Share_Camera");
					mTracker.sendEvent("Share", "Abandon_Share", "Share_Camera", mEventOpt);	
		        	break;
		        }
				
	        }
	    });





    	return mView;
    	
    }
    
    /**
     * Runs through the FragmentCallback once the host's copy-ref request completes: detaches this
     * sheet, then hands the file details and thumbnail URL back to the host.
     */
    private void onDropboxGetCopyRefCompleted(String fileThumbUrl) {                              
    	hideFragment();
    	mDropboxFileManagerActivity.onDropboxGetCopyRefCompleted(mFileIcon, mFileName, mFilePath,
			mFileSize, mFileBytes, mFileCopyRef, mFileLink, fileThumbUrl, 4);
    }  

    
	/**
	 * Uses the fragment manager cached in onCreate. Detaching keeps the fragment in the manager,
	 * so the same instance can be attached again later.
	 */
	private void hideFragment() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
        // commit schedules the transaction rather than running it at once, so the slide animation
        // plays on a later frame.
        fragmentTransaction.detach(this).commit();	
	}

	
	@Override
	public void onStart() {
		// mTracker is only set here, so the button handlers rely on onStart having run before any
		// click.
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance().setContext(mActivity);
		mTracker = EasyTracker.getTracker();
	}
    
}
