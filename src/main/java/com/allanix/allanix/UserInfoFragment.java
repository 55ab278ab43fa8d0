/*
 * Shows a chat partner's profile inside ChatActivity: a circular picture from the Facebook Graph
 * picture endpoint, the name, and a button that opens the mobile profile in a browser. A toggle
 * blocks or unblocks the user. Everything shown comes from the arguments read in onCreate, so the
 * fragment must be created with them set. Toggling sends a request with the access token and both
 * user ids. The matching Handler then writes the blocked flag into the users row of the content
 * provider on success, or quietly resets the toggle on failure. An upward fling detaches the
 * fragment and calls the activity's enableUserInfo and showHeaderLine.
 */
package com.allanix.allanix;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {
	
	private static final String TAG = "UserInfoFragment";
	private View mView;
	private ChatActivity mChatActivity;
	private Fragment mFragment;
	private FragmentManager mFragmentManager;
	private int mPictureSize;
	private String mId;
	private String mFbId;
	private String mFbName;
	private String mAccessToken;
	private String mMyId;
	private int mChatOn;
	private int mBlocked;
	private ToggleButton mBlockButton;
	private CompoundButton.OnCheckedChangeListener mBlockListener;
	
	private float mDensity;
	Tracker mTracker;
	Long mEventOpt = (long) 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	   	   // The host must be a ChatActivity, or this cast throws ClassCastException.
	   	   mChatActivity = (ChatActivity) getActivity();
	   	   mFragment = this;
	   	   mFragmentManager = mChatActivity.getSupportFragmentManager();
	   	   // getArguments() must be non-null. A missing string key yields null, and a missing
	   	   // blocked value defaults to 0, which leaves the toggle unchecked.
	   	   mAccessToken = getArguments().getString("ACCESS_TOKEN");
	   	   mMyId = getArguments().getString("UID");
	   	   mId = getArguments().getString("_id");
	   	   mFbId = getArguments().getString("fb_id");
	   	   mFbName = getArguments().getString("fb_name");
	   	   mChatOn = getArguments().getInt("chat_on", CommonUtilities.ALLANIX);
	   	   mBlocked = getArguments().getInt("blocked",0);
	   	   
	   	   mDensity = getResources().getDisplayMetrics().density;
		   // 160 density-independent pixels expressed in physical pixels, e.g. 320 at density 2.0.
		   // It is both the requested download size and the target for scaling.
		   mPictureSize = (int) (160*mDensity); 
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
				mView = inflater.inflate(R.layout.user_info, container, false);
				
				final GestureDetector gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
					 
				    @Override
				    public boolean onDown(MotionEvent e) {
				        // Returning true lets the detector follow the whole gesture so onFling can
				        // fire.
				        return true;
				    }
				 
				    @Override
				    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				    	try {
				    		// This test is the opposite of the share menu's: an upward swipe, e.g.
				    		// from y=600 to y=150, hides the fragment. Any exception is swallowed.
				    		if (e2.getRawY() < e1.getRawY()) {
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
				
				
				
				ImageButton userPicture = (ImageButton) mView.findViewById(R.id.userPicture);
				// The picture is requested as a square of mPictureSize pixels per side, and null
				// display options leave the loader's defaults in effect.
				ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + mFbId + "/picture?width=" + mPictureSize +"&height="
        				+ mPictureSize, userPicture, null, new ImageLoadingListener() {
        					@Override
        	    			public void onLoadingStarted(String imageUri, View view) {
        	    			}
        	    	
        	    			@Override
        	    			public void onLoadingFailed(String imageUri, View view,
        	    					FailReason failReason) {
        	    			}
        	    	
        	    			@Override
        	    			public void onLoadingComplete(String imageUri, View view,
        	    					Bitmap loadedImage) {
        	    				if(loadedImage!=null) {
        	    					int originalWidth = loadedImage.getWidth();
        	    	        		int originalHeight = loadedImage.getHeight();
        	    	        		float scaleWidth = ((float) mPictureSize) / originalWidth;
        	    	        		float scaleHeight = ((float) mPictureSize) / originalHeight;
        	    	        		float scale;
        	    	        		// The smaller factor fits the whole image inside the square
        	    	        		// and keeps its aspect ratio. For 640x480 into 320, 0.5 beats
        	    	        		// 0.667, giving 320x240.
        	    	        		if (scaleWidth <= scaleHeight) {
        	    	        		        scale = scaleWidth;
        	    	        		}
        	    	        		else {
        	    	        		        scale = scaleHeight;
        	    	        		}

        	    	        		// CREATE A MATRIX FOR THE MANIPULATION
        	    	        		Matrix matrix = new Matrix();
        	    	        		// RESIZE THE BIT MAP
        	    	        		matrix.postScale(scale, scale);

        	    	        		// "RECREATE" THE NEW BITMAP
        	    	        		Bitmap resizedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, originalWidth, originalHeight, matrix, true);
        	    	        		// The view handed back is the ImageButton passed to
        	    	        		// displayImage, which is an ImageView, so the cast holds.
        	    	        		ImageView imageView = ((ImageView) view);
        	    	        		CircleDrawable circleDrawable = new CircleDrawable(resizedBitmap, mPictureSize);
        	    	        		// The circular drawable built from the resized bitmap replaces
        	    	        		// whatever drawable the view held.
        	    	        		imageView.setImageDrawable(circleDrawable);
        	    				}
        	    			}
        	    	
        	    			@Override
        	    			public void onLoadingCancelled(String imageUri, View view) {
        	    			}
        				});
				userPicture.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				showFacebookProfile();
	    				// Only a tap on the picture records the "Facebook Profile" view; the
	    				// Facebook button opens the same profile without tracking.
	    				mTracker.sendView("Facebook Profile");
	    			}
	    			
	    		});
				
				final TextView username = (TextView) mView.findViewById(R.id.userName);
				username.setText(mFbName);
				
				Button facebookButton = (Button) mView.findViewById(R.id.facebookButton);
				facebookButton.setTypeface(typefaceMedium);
				facebookButton.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				showFacebookProfile();
	    			}
	    			
	    		});
				
				mBlockButton = (ToggleButton) mView.findViewById(R.id.blockButton);
				mBlockButton.setTypeface(typefaceMedium);
				// The stored state is applied before the listener is attached below, so opening a
				// blocked user does not send a new block request.
				if(mBlocked==1) {
					mBlockButton.setChecked(true);
				}
				// The listener is kept in a field so both handlers can detach and reattach this
				// same instance when they reset the toggle.
				mBlockListener = new CompoundButton.OnCheckedChangeListener() {
	    	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	            if(isChecked) {
	    	            	blockUser();
	    	            }
	    	            else {
	    	            	unblockUser();
	    	            }
	    	        }};
				mBlockButton.setOnCheckedChangeListener(mBlockListener);
				
				 return mView;
			}
	

	private void hideFragment() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
		// Detach keeps the fragment in the manager, and the commit is carried out asynchronously
		// after the activity calls below.
		fragmentTransaction.detach(this).commit();
		mChatActivity.enableUserInfo();
		mChatActivity.showHeaderLine();
	}
	
	private void showFacebookProfile() {
		// The address is built from the Facebook id, not the internal _id. startActivity throws if
		// no app handles ACTION_VIEW for it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/"+mFbId));
		startActivity(browserIntent);
	}
	
	private void blockUser() {
		// Block and unblock send the same three fields and differ only in endpoint and reply
		// handler.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    	nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
    	nameValuePairs.add(new BasicNameValuePair("blocker_user_id", mMyId));
    	nameValuePairs.add(new BasicNameValuePair("blocked_user_id", mId));
    	
    	JSONfunctions jsonFunctions = new JSONfunctions();
    	// blockUserHandler receives the reply and reads its text from msg.obj.
    	jsonFunctions.execute("https://api.chatservice.example/block_user", nameValuePairs, null, blockUserHandler);
	}
	
	private void unblockUser() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    	nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
    	nameValuePairs.add(new BasicNameValuePair("blocker_user_id", mMyId));
    	nameValuePairs.add(new BasicNameValuePair("blocked_user_id", mId));
    	
    	JSONfunctions jsonFunctions = new JSONfunctions();
    	jsonFunctions.execute("https://api.chatservice.example/unblock_user", nameValuePairs, null, unblockUserHandler);
	}
	
	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the
	 * fragment, and handleMessage runs there.
	 */
	final Handler blockUserHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// A reply that is not a JSON object, or that holds an "error", unchecks the toggle
				// again without sending an unblock, and leaves the local row as it was.
				JSONObject result=new JSONObject(msg.obj.toString());
				// A reply holding "error" is turned into a JSONException, so it takes the same
				// reset path as text that does not parse.
				if (result.has("error")) {
					throw new JSONException(result.getString("error"));
				}
			} catch (JSONException e) {
				// Removing the listener first keeps setChecked from firing onCheckedChanged and
				// sending the opposite request. Reattaching it lets later taps work.
				mBlockButton.setOnCheckedChangeListener(null);
				mBlockButton.setChecked(false);
				mBlockButton.setOnCheckedChangeListener(mBlockListener);
				e.printStackTrace();
				return;
			}
			
			ContentValues mValues = new ContentValues();
			// 1 matches the value that onCreateView treats as blocked when it sets the toggle.
			mValues.put(UsersTable.BLOCKED, 1);

			String mSelection    = UsersTable._ID + " = ?"; 
			String[] mSelectionArgs  = { mId };
			
			// Only the row whose _ID equals mId, the internal id from the arguments, is changed.
			mChatActivity.getContentResolver().update(AllanixContentProvider.USERS_CONTENT_URI, mValues, mSelection , mSelectionArgs);   
		}
	};
	
	final Handler unblockUserHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject result=new JSONObject(msg.obj.toString());
				if (result.has("error")) {
					throw new JSONException(result.getString("error"));
				}
			} catch (JSONException e) {
				// A failed unblock sets the toggle back to checked without sending a block.
				mBlockButton.setOnCheckedChangeListener(null);
				mBlockButton.setChecked(true);
				mBlockButton.setOnCheckedChangeListener(mBlockListener);
				e.printStackTrace();
				return;
			}
			
			ContentValues mValues = new ContentValues();
			// 0 clears the flag, mirroring the 1 written by the block handler.
			mValues.put(UsersTable.BLOCKED, 0);

			String mSelection    = UsersTable._ID + " = ?"; 
			String[] mSelectionArgs  = { mId };
			
			mChatActivity.getContentResolver().update(AllanixContentProvider.USERS_CONTENT_URI, mValues, mSelection , mSelectionArgs);   
		}
	};
	/* Google Analytics */ 
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(mChatActivity);
		// Both picture taps and analytics read the tracker set here.
		mTracker = EasyTracker.getTracker();
	}
}
