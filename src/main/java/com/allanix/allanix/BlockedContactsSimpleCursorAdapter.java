/*
 * Binds each blocked-contact row. The name column is upper-cased into the name view, and the
 * contact's Facebook picture is fetched at 50 dp and wrapped in a CircleDrawable. The cursor comes
 * from BlockedContactsActivity's loader.
 */
package com.allanix.allanix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.Locale;

public class BlockedContactsSimpleCursorAdapter extends SimpleCursorAdapter {
	private static final String TAG = "BlockedContactsCursorAdapter";
	private Context mContext;

	private LayoutInflater mInflater;
	
	private final float mDensity;
	private final int mPictureSize;
	
	DisplayImageOptions mDisplayImageOptions;

	public BlockedContactsSimpleCursorAdapter(Context context, Cursor c) {
		// Flag 0 registers no content observer, so the list only changes when a new cursor is
		// swapped in. The fb_name mapping is overwritten in bindView with the upper-cased name.
		super(context, R.layout.blocked_contact_row, c,
				new String[] { "fb_name" }, new int[] { R.id.userName }, 0);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// At density 1.5 this is 75 pixels, used in the picture request and as the drawable's
		// size.
		mPictureSize = (int) (50 * mDensity);

		// The placeholder shows while loading, for an empty URI and on failure. Resetting before
		// loading keeps a recycled row from showing the previous contact's picture.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_people_placeholder).showImageForEmptyUri(R.drawable.ic_people_placeholder)
				.showImageOnFail(R.drawable.ic_people_placeholder)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.build();

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		String fbUserId = cursor.getString(cursor
				.getColumnIndex("fb_id"));
		String fbUserName = cursor.getString(cursor
				.getColumnIndex("fb_name")).toUpperCase(Locale.getDefault());

		// Set on every bind, so a recycled row always gets the same white background.
		view.setBackgroundResource(R.color.white);
				
		ImageView userPicture = (ImageView) view
				.findViewById(R.id.userPicture);
		
		ImageLoader
				.getInstance()
				.displayImage(
						"http://graph.facebook.com/" + fbUserId + "/picture?width="+mPictureSize+"&height="+mPictureSize,
						userPicture, mDisplayImageOptions, new ImageLoadingListener(){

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
								
								if (loadedImage != null) {

									ImageView imageView = (ImageView) view;

									// Unlike in the detail fragment, the bitmap is used at the
									// size the server returned, without scaling.
									CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
									
									imageView.setImageDrawable(circleDrawable);

								}							
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								
							}});
		
		TextView userName = (TextView) view.findViewById(R.id.userName);
		userName.setText(fbUserName);

	}

}
