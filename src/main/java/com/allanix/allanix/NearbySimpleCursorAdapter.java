package com.allanix.allanix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.Locale;

/**
 * Binds one user row: the name, a circular profile picture and an add-contact button that is shown
 * only for users who are not yet contacts.
 */
public class NearbySimpleCursorAdapter extends SimpleCursorAdapter {
	
	private static final String TAG = "NearbySimpleCursorAdapter";
	
	// The pixel dimensions of the person's picture
	private final int mPictureSize;
	
	// Layout density
	private final float mDensity;
	
	// Application context
	private Context mContext;
	
	// Application fragment
	private Fragment mFragment;
	

	@SuppressWarnings("deprecation")
	public NearbySimpleCursorAdapter(Context context, Cursor c, Fragment fragment) {
		// Identifies the Cursor, and the columns to use
		super(
				context, 	// The application's Context object
				R.layout.user_row, 	// The XML layout file
				c, 					// The query results will appear in this passed-in cursor
				new String[] { "fb_name" }, 	// An array of column names in the cursor
				new int[] { R.id.username },  						// An array of view IDs in the layout
				0 													// There are no observers
				);
		
		mContext = context;
		mFragment = fragment;
		
        // Calculate the number of pixels for scaling according to the device's display density
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // Fixes the picture at 50 dp; for example, a density of 2.0 gives 100 pixels, which is
        // used for both the request size and the circle.
        mPictureSize = (int) (50.0F * mDensity);
	}
	
	@Override
	public void bindView(View row, Context context, Cursor c) {
		
		super.bindView(row, context, c);

		// Read the user data of this row
		String uid = c.getString(c.getColumnIndex("_id"));
		String fbUserId = c.getString(c.getColumnIndex("fb_id"));
		String fbUserName = c.getString(c.getColumnIndex("fb_name")).toUpperCase(Locale.getDefault());
		int isContact = c.getInt(c.getColumnIndex("contact"));
		
		// Add a background color to the  users row
		row.setBackgroundResource(R.color.white);
		
		// Set the picture
		ImageView picture = (ImageView) row.findViewById(R.id.userPicture);
		
		// The picture size is passed in the URL, so the image is requested at the pixel size it
		// will be drawn at.
		ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + fbUserId + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, picture, null, new ImageLoadingListener() {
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
				
				if (loadedImage != null) {				
					ImageView imageView = (ImageView) view;
					// Only a successfully decoded bitmap is replaced by the circular drawable. A
					// failed or cancelled load leaves the view unchanged.
					CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
					imageView.setImageDrawable(circleDrawable);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {					
			}
		});
		
		// Set the username
		TextView username = (TextView) row.findViewById(R.id.username);
		
		username.setText(fbUserName);
				
		// Set the onclick listener for the add contact button
		ImageButton add_contact_button = (ImageButton) row.findViewById(R.id.addContact);
		// Rows are recycled, so visibility is set in both branches. Otherwise a contact could show
		// a stale button left from an earlier binding.
		if (isContact == 0) {
			add_contact_button.setVisibility(View.VISIBLE);
			add_contact_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The adapter must have been created with a NearbyFragment, or this cast fails
					// on click.
					NearbyFragment userFragment = (NearbyFragment) mFragment;
					
					// Add the user as a contact
					userFragment.addContact(uid);
					// The button is hidden at once, before the server replies. The contact column
					// changes only on a successful reply.
					v.setVisibility(View.GONE);
				}
			});
		} else {
			add_contact_button.setVisibility(View.GONE);
		}
	}

}
