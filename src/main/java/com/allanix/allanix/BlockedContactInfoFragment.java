/*
 * Shows one blocked contact as an overlay: the picture and name passed in the arguments, a link to
 * the contact's Facebook page, and a toggle that blocks or unblocks them. onCreate reads the
 * Bundle built by BlockedContactsActivity, and onCreateView wires the views. Each toggle change
 * posts a request through JSONfunctions. The reply comes back to blockUserHandler or
 * unblockUserHandler, which either write the new blocked flag to the users table through the
 * content resolver or put the toggle back. An upward fling detaches the fragment with a slide
 * animation.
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

public class BlockedContactInfoFragment extends Fragment {

	/**
	 * Set in onCreate by casting getActivity(). The cast throws ClassCastException if the fragment
	 * is attached to any other activity.
	 */
	private BlockedContactsActivity mBlockedContactsActivity;

	private String mAccessToken;
	private String mMyId;
	private String mId;
	private String mFbId;
	private String mFbName;
	private int mPictureSize;
	private int mChatOn;
	/**
	 * 1 when the contact starts out blocked. It only sets the toggle's first state, and the reply
	 * handlers never update it.
	 */
	private int mBlocked;
	private float mDensity;

	private FragmentManager mFragmentManager;
	private Fragment mFragment;

	private static final String TAG = "UserInfoFragment";

	private View mView;
	private ToggleButton mBlockButton;
	/**
	 * Kept in a field so the reply handlers can detach it while reverting the toggle and then
	 * attach the same listener again.
	 */
	private CompoundButton.OnCheckedChangeListener mBlockListener;
	
	Tracker mTracker;

	Long mEventOpt = (long) 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBlockedContactsActivity = (BlockedContactsActivity) getActivity();
		mFragment = this;
		mFragmentManager = mBlockedContactsActivity.getSupportFragmentManager();

		// Every value comes from the Bundle the list activity builds on a row click. A missing
		// string key gives null here.
		mAccessToken = getArguments().getString("ACCESS_TOKEN");
		mMyId = getArguments().getString("UID");
		mId = getArguments().getString("_id");
		mFbId = getArguments().getString("fb_id");
		mFbName = getArguments().getString("fb_name");

		mChatOn = getArguments().getInt("chat_on", CommonUtilities.ALLANIX);
		mBlocked = getArguments().getInt("blocked", 0);

		mDensity = getResources().getDisplayMetrics().density;
		// Picture edge in pixels for 160 dp. At density 2.0 this is 320, used both in the picture
		// request and for scaling the result.
		mPictureSize = (int) (160 * mDensity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.user_info, container, false);

		final GestureDetector gesture = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {
					// Returning true from onDown lets the detector go on to report the fling for
					// this gesture.
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						try {
							// Raw coordinates are compared so the direction does not depend on
							// where the view sits. Any fling ending above its start counts,
							// whatever its speed.
							if (e2.getRawY() < e1.getRawY()) { // Upward fling

								hideFragment();
							}
						} catch (Exception e) {
						}
						return super.onFling(e1, e2, velocityX, velocityY);
					}

				});

		// Touches on the root view go to the detector. Because onDown returns true, the view
		// consumes the whole gesture.
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

		Typeface typefaceMedium = Typeface.createFromAsset(
				mBlockedContactsActivity.getAssets(), "fonts/din_medium.ttf");

		ImageButton userPicture = (ImageButton) mView
				.findViewById(R.id.userPicture);
		ImageLoader
				.getInstance()
				.displayImage(
						"http://graph.facebook.com/" + mFbId + "/picture?width="
								+ mPictureSize + "&height=" + mPictureSize,
						userPicture, null, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								// Scales by the smaller of the two ratios so the whole image fits
								// the square. For a 400x200 image with mPictureSize 320, the
								// ratios are 0.8 and 1.6, so 0.8 is used and the result is
								// 320x160.
								if (loadedImage != null) {
									int width = loadedImage.getWidth();
									int height = loadedImage.getHeight();
									float scaleWidth = ((float) mPictureSize)
											/ width;
									float scaleHeight = ((float) mPictureSize)
											/ height;
									if (scaleWidth > scaleHeight)
										scaleWidth = scaleHeight;

									Matrix matrix = new Matrix();
									matrix.postScale(scaleWidth, scaleWidth);
									Bitmap resizedBitmap = Bitmap
											.createBitmap(loadedImage, 0, 0,
													width, height, matrix, true);

									ImageView imageView = (ImageView) view;

									// The scaled bitmap replaces what the ImageButton showed. On
									// failure or cancel, the listener leaves the view as it was.
									CircleDrawable mCircleDrawable = new CircleDrawable(
											resizedBitmap, mPictureSize);

									imageView.setImageDrawable(mCircleDrawable);

								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

						});

		userPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFacebookProfile();
				mTracker.sendView("Facebook Profile");
			}
		});

		TextView username = (TextView) mView.findViewById(R.id.userName);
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
		
		// Only the value 1 checks the toggle. This runs before the listener is set, so it sends no
		// request.
		if (mBlocked == 1){
			mBlockButton.setChecked(true);
		}

		// Each change the user makes sends one request. The toggle shows the new state at once,
		// and the handler undoes it if the reply fails.
		mBlockListener = new ToggleButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							blockUser();
						} else {
							unblockUser();
						}
					}
				};
		mBlockButton.setOnCheckedChangeListener(mBlockListener);

		return mView;
	}

	/**
	 * No back stack entry is added, so the Back key does not undo the detach.
	 */
	private void hideFragment() {
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_up_from_bottom,
				R.anim.slide_up_from_top);

		fragmentTransaction.detach(this).commit();
	}

	private void showFacebookProfile() {
		// Opens the mobile Facebook page for mFbId in whatever app handles ACTION_VIEW for that
		// URL.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/"
				+ mFbId));
		startActivity(browserIntent);
	}

	private void blockUser() {
		// Sends this user's token and id as the blocker and the shown contact's _id as the blocked
		// user. The reply is delivered to blockUserHandler.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("blocker_user_id",
				mMyId));
		nameValuePairs
				.add(new BasicNameValuePair("blocked_user_id", mId));

		JSONfunctions jsonFunctions = new JSONfunctions();
		jsonFunctions.execute("https://api.allanix.com/block_user",
				nameValuePairs, null, blockUserHandler);
	}

	/**
	 * Runs on the thread that built the fragment, so it may touch views. A reply that does not
	 * parse as a JSON object, or that holds an "error", puts the toggle back to unchecked without
	 * sending an unblock, and leaves the row as it was.
	 */
	final Handler blockUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The reply is turned into text and parsed. An object holding "error" is rethrown
				// as a JSONException so that both kinds of failure share one revert path.
				if (new JSONObject(msg.obj.toString()).has("error")) {
					throw new JSONException(msg.obj.toString());
				}
			} catch (JSONException e) {
				mBlockButton.setOnCheckedChangeListener(null);
				mBlockButton.setChecked(false);
				mBlockButton.setOnCheckedChangeListener(mBlockListener);
				e.printStackTrace();
				return;
			}
			
			// On success, the local row for mId gets blocked = 1, so the list's blocked-only query
			// includes it again when it reloads.
			ContentValues updateValues = new ContentValues();
			updateValues.put("blocked", 1);

			String mWhere = "_id = ?";
			String[] mSelectionArgs = { mId };
			mBlockedContactsActivity.getContentResolver().update(
					AllanixContentProvider.USERS_CONTENT_URI, updateValues, mWhere, mSelectionArgs);
			

		}
	};
	
	/**
	 * Uses the same parameters as blockUser, sent to the unblock endpoint, with the reply going to
	 * unblockUserHandler.
	 */
	private void unblockUser() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("blocker_user_id",
				mMyId));
		nameValuePairs
				.add(new BasicNameValuePair("blocked_user_id", mId));

		JSONfunctions jsonFunctions = new JSONfunctions();
		jsonFunctions.execute("https://api.allanix.com/unblock_user",
				nameValuePairs, null, unblockUserHandler);
	}

	/**
	 * Mirror of blockUserHandler: a reply that does not parse, or an "error", puts the toggle back
	 * to checked without sending a block; any other reply sets the row to blocked = 0.
	 */
	final Handler unblockUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (new JSONObject(msg.obj.toString()).has("error")) {
					throw new JSONException(msg.obj.toString());
				}
			} catch (JSONException e) {
				mBlockButton.setOnCheckedChangeListener(null);
				mBlockButton.setChecked(true);
				mBlockButton.setOnCheckedChangeListener(mBlockListener);
				e.printStackTrace();
				return;
			}
			
			ContentValues updateValues = new ContentValues();
			// Setting blocked = 0 takes the row out of the activity's "blocked = ?" query the next
			// time that query runs.
			updateValues.put("blocked", 0);

			String mWhere = "_id = ?";
			String[] mSelectionArgs = { mId };
			mBlockedContactsActivity.getContentResolver().update(
					AllanixContentProvider.USERS_CONTENT_URI, updateValues, mWhere, mSelectionArgs);
			

		}
	};
	
	@Override
	public void onStart() {
		
	     super.onStart();
	     
	     // Get an Analytics tracker
	     EasyTracker.getInstance().setContext(mBlockedContactsActivity);
	     mTracker = EasyTracker.getTracker();

	}

}
