/*
 * Binds the merged contact maps to list rows and filters them by name. The constructor takes two
 * shallow copies of the list. mOriginalData is the fixed source for filtering, while mResults is
 * what getCount, getItem and getView read, so filtering changes only mResults. Each row shows an
 * upper-cased fb_name, a Facebook profile picture loaded by Universal Image Loader, and a badge
 * chosen by whether the map has an _id key.
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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

public class ContactsSimpleAdapter extends SimpleAdapter implements Filterable {
	private Context mContext;

	private static final String TAG = "ContactsSimpleAdapter";

	DisplayImageOptions mDisplayImageOptions;

	private final float mDensity;
	private final int mPictureSize;

	private ArrayList<HashMap<String, String>> mOriginalData;
	private ArrayList<HashMap<String, String>> mResults;

	private ContactsFilter filter;

	private Fragment mFragment;

	@SuppressWarnings("unchecked")
	public ContactsSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource,
			String[] from, int[] to, Fragment fragment) {
		super(context, data, resource, from, to);
		// clone copies the list but not the maps. Later changes to the caller's list do not reach
		// the adapter, but the maps themselves are shared.
		this.mOriginalData = (ArrayList<HashMap<String, String>>) data.clone();
		this.mResults = (ArrayList<HashMap<String, String>>) data.clone();
		this.mContext = context;
		this.mFragment = fragment;
		this.filter = new ContactsFilter();

		mDensity = mContext.getResources().getDisplayMetrics().density;
		// The picture side is 50 dp in pixels, so at density 2.0 it is 100. The same value sizes
		// both the picture request and the CircleDrawable.
		mPictureSize = (int) (50f * mDensity);
		// The placeholder shows while loading, for an empty URI and on failure.
		// resetViewBeforeLoading clears a recycled row's old picture first.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_people_placeholder)
				.showImageForEmptyUri(R.drawable.ic_people_placeholder)
				.showImageOnFail(R.drawable.ic_people_placeholder).resetViewBeforeLoading(true).cacheOnDisc(true)
				.build();
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current filtered list, so they change when the filter changes.
		return position;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	// class for caching the views in a row
	private static class ViewHolder {
		private ImageView userPicture;
		private ImageView userBadge;
		private TextView contactName;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		if (convertView == null) {
			// there is no existing view object to re-use, inflate a new one
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.contact_row, null);

			// initialize the viewHolder
			viewHolder = new ViewHolder();
			viewHolder.userPicture = (ImageView) view
					.findViewById(R.id.userPicture);
			viewHolder.userBadge = (ImageView) view
					.findViewById(R.id.userBadge);
			viewHolder.contactName = (TextView) view
					.findViewById(R.id.userName);

			// stow the viewHolder in the tag
			view.setTag(viewHolder);
		} else {
			// We have avoided a lookup because it's already stored in the tag
			viewHolder = (ViewHolder) view.getTag();
		}

		// Set on every call, so each row, new or recycled, ends with the same white background.
		view.setBackgroundResource(R.color.white);

		// The badge and name colour depend only on whether the map has an "_id" key, which is set
		// for Allanix users.
		final boolean isAllanixUser = mResults.get(position).containsKey("_id");
		final String fbUserId = mResults.get(position).get("fb_id");
		final String fbUserName = mResults.get(position).get("fb_name").toUpperCase(Locale.getDefault());

		// Requests the Graph picture for fbUserId at mPictureSize on each side; the listener acts
		// only on completion.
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
								// The loaded bitmap is replaced in the view by a CircleDrawable
								// built at mPictureSize.
								if (loadedImage != null) {
									ImageView imageView = (ImageView) view;
									CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);

									imageView.setImageDrawable(circleDrawable);

								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
														   View view) {
							}

						});

		viewHolder.contactName.setText(fbUserName);

		// Both branches set the badge and the colour, so a recycled row never keeps the previous
		// row's look.
		if (isAllanixUser) {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_allanix_badge));
			viewHolder.contactName.setTextColor(mContext.getResources().getColor(
					R.color.blueLight));
		} else {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_facebook_badge));
			viewHolder.contactName.setTextColor(mContext.getResources().getColor(
					R.color.blueDark));
		}

		return view;

	}

	/**
	 * performFiltering runs off the UI thread and reads only mOriginalData. publishResults runs on
	 * the UI thread and rewrites mResults.
	 */
	private class ContactsFilter extends Filter {
		public ContactsFilter() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();

			// We implement here the filter logic
			if (constraint == null || constraint.toString().length() <= 0) {
				// No filter implemented we return all the list
				oReturn.values = mOriginalData;
				oReturn.count = mOriginalData.size();
			} else {
				// We perform filtering operation
				ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

				int i = 0;
				for (HashMap<String, String> item : mOriginalData) {

					// i advances in step with item, so this reads the same map as item.
					String fbUserName = mOriginalData.get(i).get("fb_name");

					// A case-insensitive substring match in the default locale: "an" matches both
					// "Dan" and "ANNA".
					if (fbUserName.toLowerCase(Locale.getDefault()).contains(
							constraint.toString().toLowerCase(Locale.getDefault()))) {
						results.add(item);
					}
					i++;
				}

				oReturn.values = results;
				oReturn.count = results.size();
			}

			return oReturn;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {

			// We clear the list and add the new filtered results
			mResults.clear();

			// It MUST CHECK here if the result is empty otherwise we get
			// an exception
			if (results.count != 0) {
				// With no filter text this copies mOriginalData back in, restoring the full list.
				mResults.addAll((ArrayList<HashMap<String, String>>) results.values);
			}
			// We notify the change on data so the visualization is
			// refreshed to represent now only the new filtered results
			notifyDataSetChanged();

		}

	}

}
