/*
 * Fills each account_row view from the caller's list of maps: the upper-cased name is set at once,
 * and the picture is started as an asynchronous download from the Graph picture URL through the
 * shared ImageLoader. Recycled rows reuse the ViewHolder kept in the view's tag instead of looking
 * their children up again. When a bitmap arrives, the listener replaces it with a round
 * CircleDrawable. getView reads mData itself rather than calling the superclass, so the from and
 * to arrays passed to SimpleAdapter do not decide what a row shows.
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Rows of the Facebook account chooser: picture and upper-cased name of each map ("fb_id",
 * "fb_name"). The list is shown as given, so a row index is an index into the caller's list.
 */
public class AccountsSimpleAdapter extends SimpleAdapter {
	private Context mContext;

	/**
	 * One set of options is shared by all rows. resetViewBeforeLoading clears a recycled row's
	 * previous picture so another account's face is not shown while this one loads, and
	 * cacheOnDisc keeps downloaded pictures on disc.
	 */
	DisplayImageOptions mDisplayImageOptions;

	private final int mPictureSize;

	/**
	 * This is the same list object handed to the superclass, so position in getView indexes
	 * straight into it.
	 */
	private ArrayList<HashMap<String, String>> mData;

	public AccountsSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource,
			String[] from, int[] to) {
		// The superclass takes the list and the from/to mappings, but getView below never calls
		// it.
		super(context, data, resource, from, to);
		this.mContext = context;
		this.mData = data;

		// 50 dp in pixels, used both for the Graph picture request and for CircleDrawable.
		mPictureSize = (int) (50f * mContext.getResources().getDisplayMetrics().density);
		mDisplayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_people_placeholder)
				.showImageForEmptyUri(R.drawable.ic_people_placeholder)
				.showImageOnFail(R.drawable.ic_people_placeholder).resetViewBeforeLoading().cacheOnDisc()
				.build();
	}

	// class for caching the views in a row
	private static class ViewHolder {
		private ImageView userPicture;
		private TextView userName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		// A view is inflated only when nothing is offered for recycling, so its holder is built
		// once per view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.account_row, null);

			viewHolder = new ViewHolder();
			viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
			viewHolder.userName = (TextView) view.findViewById(R.id.userName);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final String fbUserId = mData.get(position).get("fb_id");
		// Each map must contain "fb_name": a missing key gives null here and toUpperCase would
		// throw.
		final String fbUserName = mData.get(position).get("fb_name").toUpperCase(Locale.getDefault());

		// With a screen density of 2.0, mPictureSize is 100, so the request ends in
		// "picture?width=100&height=100". The same size is used again for the round drawable.
		ImageLoader.getInstance()
				.displayImage(
						"http://graph.facebook.com/" + fbUserId + "/picture?width=" + mPictureSize + "&height="
								+ mPictureSize, viewHolder.userPicture, mDisplayImageOptions,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
														View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
														  Bitmap loadedImage) {
								// Failures keep the placeholder from mDisplayImageOptions.
								if (loadedImage != null) {
									ImageView imageView = (ImageView) view;
									// view is the ImageView given to displayImage, so the cast
									// always matches.
									imageView.setImageDrawable(new CircleDrawable(loadedImage, mPictureSize));
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
														   View view) {
							}

						});

		viewHolder.userName.setText(fbUserName);

		return view;
	}

}
