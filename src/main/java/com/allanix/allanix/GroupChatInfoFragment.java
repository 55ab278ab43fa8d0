/*
 * Shows a group chat's info panel inside ChatActivity: the group picture and name, a button that
 * opens GroupChatEditActivity, and a button to leave the group. onCreate reads the token, ids and
 * name from the fragment arguments, and onCreateView builds the views plus a gesture that detaches
 * the panel on an upward fling. Leaving posts the group id to the server and, on a reply without
 * an error, deletes the local conversation and finishes the activity. A successful edit returns
 * the new name through onActivityResult, which updates the shown name.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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

public class GroupChatInfoFragment extends Fragment {
    private static final String TAG = "GroupChatInfoFragment";

    private float mDensity;
    /**
     * Picture size in pixels, 160 dp scaled by screen density; for example a density of 2.0 gives
     * 320 pixels, used both in the image request and by the CircleDrawable.
     */
    private int mPictureSize;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    private ChatActivity mChatActivity;
    private View mView;
    private String mAccessToken, mId, mMyId, mFbId, mFbName;
    private int mChatOn;
    
    final Handler leaveGroupChatHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                JSONObject messageObject = new JSONObject(message.obj.toString());
			  
                // Any reply without an "error" key counts as success; a reply with one leaves the
                // conversation and the screen as they are.
                if(!messageObject.has("error")){
				 
                    String where = "_id = ?";
                    String[] whereArgs = {mId};
                    // Deletes the conversation row whose _id matches this group's id, through the
                    // provider's "/_id" path.
                    Uri uri = Uri.parse(AllanixContentProvider.CONVERSATIONS_CONTENT_URI + "/_id");
                    mChatActivity.getContentResolver().delete(uri, where, whereArgs);
					
                    mChatActivity.finish();
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		};
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        // The host must be a ChatActivity; any other host fails on this cast.
        mChatActivity = (ChatActivity) getActivity();
        mFragment = this;
        mFragmentManager = mChatActivity.getSupportFragmentManager();
        
        // Requires arguments to be set before the fragment is added; the strings read here are
        // used without null checks later.
        mAccessToken = getArguments().getString("ACCESS_TOKEN");
        mMyId = getArguments().getString("UID");
        mId = getArguments().getString("_id");
        mFbId = getArguments().getString("fb_id");
        mFbName = getArguments().getString("fb_name");
        mChatOn = getArguments().getInt("chat_on", CommonUtilities.ALLANIX);
        
        mDensity = getResources().getDisplayMetrics().density;
        mPictureSize = (int) (160 * mDensity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mView = inflater.inflate(R.layout.group_chat_info, container, false);
		
	    // An upward fling closes the panel
	    GestureDetector gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
	 
	        @Override
	        public boolean onDown(MotionEvent e) {
	            // Returning true claims the touch stream, which GestureDetector needs in order to
	            // see the later events and report a fling.
	            return true;
	        }
	 
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            try {
	            		// A smaller raw Y at the end of the fling means the finger moved up, which
	            		// closes the panel; downward flings do nothing.
	            		if (e2.getRawY() < e1.getRawY()) {
	            			hideFragment();
	            		}
			} catch (Exception e) {
			}
			return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
		    	
	    	mView.setOnTouchListener(new View.OnTouchListener() {
	         public boolean onTouch(View v, MotionEvent event) {
	            // The detector's result is returned so the panel consumes the touches it handles.
	            return gesture.onTouchEvent(event);
	         }
	        });
	    	
	    	Typeface typefaceMedium = Typeface.createFromAsset(mChatActivity.getAssets(), "fonts/din_medium.ttf");
	    	ImageButton userPicture = (ImageButton) mView.findViewById(R.id.userPicture); 
	    	
	    	// With an empty fb id the image button keeps its layout default and gets no click
	    	// listener.
	    	if (!mFbId.equals("")) {	    		
	    		// Requests the square Graph API profile picture sized to mPictureSize pixels.
	    		ImageLoader.getInstance().displayImage(
	    				"http://graph.facebook.com/" + mFbId + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, 
	    				userPicture, 
	    				null, 
	    				new ImageLoadingListener() {
							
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
								
								// The loaded bitmap replaces the button image as a circle-cropped
								// drawable; failures and cancellations leave the button image
								// unchanged.
								if (loadedImage != null) {
									ImageView imageView = (ImageView) view;
									CircleDrawable circleDrawable = new CircleDrawable(
											loadedImage, 
											mPictureSize);
									
									imageView.setImageDrawable(circleDrawable);
								}
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						}
				);
	    		
	    		userPicture.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View view) {
	                    showFacebookProfile();
                	}
                });
	    	}
	    	
        TextView username = (TextView) mView.findViewById(R.id.userName);
        username.setText(mFbName);
        
        Button groupInfoButton = (Button) mView.findViewById(R.id.groupInfoButton);
        groupInfoButton.setTypeface(typefaceMedium);
        groupInfoButton.setOnClickListener(new View.OnClickListener() {
        	        	
            public void onClick(View v) {
		// The shared list is cleared before launch, so the edit screen starts from an empty list
		// until its group info response fills it.
		Allanix.PARTICIPANTS_LIST.clear();
			
		Intent intentGroupChatEditActivity = new Intent(
                    mChatActivity, 
                    GroupChatEditActivity.class);
                    
                Bundle bundle = new Bundle();
                bundle.putString("_id", mId);
                intentGroupChatEditActivity.putExtras(bundle);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult; the request code is not checked there.
                startActivityForResult(intentGroupChatEditActivity, 0);
            }
        });
        
        Button leaveTheGroupButton = (Button) mView.findViewById(R.id.leaveTheGroupButton);
        leaveTheGroupButton.setTypeface(typefaceMedium);
        leaveTheGroupButton.setOnClickListener(new View.OnClickListener() {
        	        	
            public void onClick(View v) {
            	leaveGroupChat();
            }
        });
    	
        return mView;
    }
    
    private void leaveGroupChat() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
        
        parameters.add(new BasicNameValuePair("access_token", mAccessToken));
        parameters.add(new BasicNameValuePair("group_id", mId));
     
        JSONfunctions mJSONfunctions = new JSONfunctions();
        mJSONfunctions.execute("https://api.chatapp.example/leave_group", parameters, null, leaveGroupChatHandler);
    }
    
    private void hideFragment() {
        // Detaches with the slide-up animation, then restores ChatActivity's user info and header
        // line that the panel replaced.
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
    	mFragmentTransaction.detach(this).commit();
        mChatActivity.enableUserInfo();
        mChatActivity.showHeaderLine();
    }
    
    private void showFacebookProfile() {
    	
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/" + mFbId));
    	startActivity(browserIntent);
    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only RESULT_OK carries "fb_name"; a cancelled edit leaves the shown name unchanged.
        if (resultCode == Activity.RESULT_OK) {
            TextView username = (TextView) mView.findViewById(R.id.userName);
            username.setText(data.getStringExtra("fb_name"));
        }
    }
}
