/*
 * Shows a share menu inside ChatActivity with three buttons in a custom font. Each button asks the
 * activity for Dropbox, gallery or camera content, slides the menu away and sends a Google
 * Analytics event. A downward fling on the menu also dismisses it. Dismissal detaches the fragment
 * through the activity's support fragment manager. The fragment stays registered, and onCreateView
 * rebuilds its view if it is attached again. onCreate caches the activity and manager that later
 * steps use, and onStart fetches the tracker that the click handlers read.
 */
package com.allanix.allanix;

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

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class ShareMenuFragment extends Fragment {
	
	private static final String TAG = "ShareMenuFragment";
	private View mView;
	private ChatActivity mChatActivity;
	private Fragment mFragment;
	private FragmentManager mFragmentManager;
	
	Tracker mTracker;
	Long mEventOpt = (long) 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	   	   // The host must be a ChatActivity, or this cast throws ClassCastException.
	   	   mChatActivity = (ChatActivity) getActivity();
	   	   mFragment = this;
	   	   mFragmentManager = mChatActivity.getSupportFragmentManager();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
				mView = inflater.inflate(R.layout.share_menu, container, false);
				
				final GestureDetector gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
					 
				    @Override
				    public boolean onDown(MotionEvent e) {
				        return true;
				    }
				 
				    @Override
				    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				    	try {
				    		// Raw Y grows down the screen, so a swipe from y=200 to y=500 hides
				    		// the menu and one from 500 to 200 does not. Any exception here is
				    		// swallowed, so touch handling goes on.
				    		if (e2.getRawY() > e1.getRawY()) {
				    			hideFragment();
				    		}
				    	} catch (Exception e) {
				    		// nothing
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
				
				final Typeface typefaceMedium = Typeface.createFromAsset(mChatActivity.getAssets(), "fonts/din_medium.ttf");
				
				Button dropboxButton = (Button) mView.findViewById(R.id.dropboxButton);
				dropboxButton.setTypeface(typefaceMedium);
				dropboxButton.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				// Dropbox hides the menu before asking for content, while the gallery and
	    				// camera buttons ask first and hide afterwards.
	    				hideFragment();
	    				mChatActivity.getFromDropbox();
	    				
	    				Log.d("ShareMenuFragment", "Share - Request_Share - Share_Dropbox");
		    			// The event value is mEventOpt, which is 0 for every share event.
		    			mTracker.sendEvent("Share", "Request_Share", "Share_Dropbox", mEventOpt);
	    			}
	    			
	    		});
				
				Button galleryButton = (Button) mView.findViewById(R.id.galleryButton);
				galleryButton.setTypeface(typefaceMedium);
	    		galleryButton.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				mChatActivity.getFromGallery();
	    				hideFragment();
	    				
	    				Log.d("ShareMenuFragment", "Share - Request_Share - Share_Gallery");
		    			mTracker.sendEvent("Share", "Request_Share", "Share_Gallery", mEventOpt);
	    			}
	    			
	    		});
	    		
	    		Button photoVideoButton = (Button) mView.findViewById(R.id.cameraButton);
	    		photoVideoButton.setTypeface(typefaceMedium);
	    		photoVideoButton.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				mChatActivity.getFromCamera();
	    				hideFragment();
	    				
	    				Log.d("ShareMenuFragment", "Share - Request_Share - Share_Camera");
		    			mTracker.sendEvent("Share", "Request_Share", "Share_Camera", mEventOpt);
	    			}
	    			
	    		});
				 return mView;
			}
	

	private void hideFragment() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
		// Detach keeps the fragment in the manager but tears down its view, and the second
		// animation plays as that view leaves.
		fragmentTransaction.detach(this).commit();
	}
	
	/* Google Analytics */ 
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(mChatActivity);
		// The click handlers read the tracker set here.
		mTracker = EasyTracker.getTracker();
	}
}
