/*
 * Adapts the merged contacts list for selection and text filtering. A row position refers to the
 * filtered list (mResults), and each method that reads or changes the selection first turns that
 * position into an index in the full list (mOriginalData). Two selection arrays are kept: the
 * working one, shared with the fragment, and a copy of the starting selection that marks
 * participants who cannot be removed. Filtering runs through ContactsFilter, which replaces
 * mResults and redraws.
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Selectable contacts list with text filtering. Row positions refer to the filtered list; the
 * selection is keyed by position in the full list, so it follows the contact. Participants
 * already in the chat stay selected and cannot be deselected.
 */
public class ParticipantsInfoAddSimpleAdapter extends SimpleAdapter implements Filterable {
	private static final String TAG = ParticipantsInfoAddSimpleAdapter.class.getSimpleName();

	/**
	 * The same object the fragment passed in, so its changes are visible through getSelectedIds;
	 * removeSelection replaces it with a fresh clone.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * Snapshot of the starting selection; cloned so that later toggles leave it untouched.
	 */
	private SparseBooleanArray mOriginalSelectedItemsIds;
	private ContactsFilter filter;
	/**
	 * Both lists are copies of the entries, so filtering never changes the list the fragment
	 * holds.
	 */
	private ArrayList<HashMap<String,String>> mOriginalData;
	private ArrayList<HashMap<String,String>> mResults;
	private Context mContext;
	private final int mPictureSize;
	private final float mDensity;
	private Fragment mFragment;

	public ParticipantsInfoAddSimpleAdapter(Context context, ArrayList<HashMap<String, String>> entries, SparseBooleanArray selectedItemsIds,
			int resource, String[] from, int[] to, Fragment fragment) {
		super(context, entries, resource, from, to);
		mOriginalData = new ArrayList<HashMap<String,String>>(entries);
		mResults = new ArrayList<HashMap<String,String>>(entries);
		mContext = context;
		mFragment = fragment;
		filter = new ContactsFilter();
		mOriginalSelectedItemsIds = selectedItemsIds.clone();
		mSelectedItemsIds = selectedItemsIds;
		mDensity = mContext.getResources().getDisplayMetrics().density; 
		// Picture size in pixels for 50 dp; at a density of 2.0 that is 100 pixels.
		mPictureSize = (int) (50 * mDensity);
	}

	// Return the size of the filtered list.
	@Override
	public int getCount() { 
		return mResults.size();
	}

	// Return the contact at the desired position in the list.
	@Override
	public HashMap<String, String> getItem(int position) {
		//Return contact from ArrayList.
		return mResults.get(position);
	}

	// Use array index as a unique id.
	@Override
	public long getItemId(int position) {
		// Positions change with each filter, so this id names the row only until the next filter.
		return position;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private static class ViewHolder {
        private ImageView userPicture, userBadge;
        private TextView contactName;
    }

	// At the specified position in the list, create a View that 
	// displays the contact name and contact picture.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.contact_row, null);
			viewHolder = new ViewHolder();
			
			viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
			viewHolder.userBadge = (ImageView) view.findViewById(R.id.userBadge);
			viewHolder.contactName = (TextView) view.findViewById(R.id.userName);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The full-list index is the selection key; indexOf finds the first equal map, so of two
		// equal contacts the selection follows the first.
		int index = mOriginalData.indexOf(mResults.get(position));
		// Original participants are always drawn gray; other rows are light blue when selected and
		// white when not.
		if(!mOriginalSelectedItemsIds.get(index)) {
			view.setBackgroundResource(mSelectedItemsIds.get(index) ? R.color.blueLightLight : R.color.white);
		}
		else {
			view.setBackgroundResource(R.color.grayDark);
		}	

		// Only contacts with an app user id have "_id", which picks the badge and name color
		// below.
		final boolean isAllanixUser = mResults.get(position).containsKey("_id");
		final String fbUserId = mResults.get(position).get("fb_id");
		final String fbUserName = mResults.get(position).get("fb_name").toUpperCase(Locale.getDefault());

		// Display facebook user picture.
		// Circle the image using a CircleDrawable.
		ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + fbUserId + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, viewHolder.userPicture, null, new ImageLoadingListener(){

			@Override
			public void onLoadingStarted(String imageUri, View view) {}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The loaded bitmap is shown as a circle of the picture size; on failure or cancel
				// the view is left as it was.
				if(loadedImage != null){
					ImageView imageView = (ImageView) view;
		        	CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
		        	imageView.setImageDrawable(circleDrawable);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {}

		});

		// Display Contact User Name.
		viewHolder.contactName.setText(fbUserName);
		
		if(isAllanixUser){
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allanix_badge));
			viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
		}
		else {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_facebook_badge));
			viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueDark));
		}
		
		return view;
	}

	public void toggleSelection(int position) {
		// Turns the filtered position into a full-list index, for example the second row of a
		// filtered list that holds the fifth contact toggles key 4.
		int index = mOriginalData.indexOf(mResults.get(position));
		selectView(index, !mSelectedItemsIds.get(index));
	}

	public void removeSelection() {
		// The original participants stay selected.
		mSelectedItemsIds = mOriginalSelectedItemsIds.clone();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if(value){
			// Adding is allowed only while the size plus one stays below the cap; with a cap of
			// 10, a selection of 8 can grow to 9 but not to 10.
			if((mSelectedItemsIds.size() + 1) < CommonUtilities.GROUP_CHAT_MAX_USERS) {
				mSelectedItemsIds.put(position, value);
				notifyDataSetChanged();
			}
			else {
				Toast.makeText(mContext, mContext.getString(R.string.group_chat_max_users), Toast.LENGTH_LONG).show();
			}
		}
		else if(!mOriginalSelectedItemsIds.get(position)){
			Log.d(TAG, "!mOriginalSelectedItemsIds.get(position)");
				// Entries are deleted rather than set to false, so the array's size equals the
				// selected count.
				mSelectedItemsIds.delete(position);
				notifyDataSetChanged();
		}
	}

	public int getSelectedCount() {
		// Original participants are included in this count.
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the live array, not a copy.
		return mSelectedItemsIds;
	}

	private class ContactsFilter extends Filter {
		public ContactsFilter(){

		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();    
			ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
			// Matching is a case-insensitive substring test on fb_name in the default locale; a
			// null or empty constraint returns the full list.
			if (constraint != null && constraint.toString().length() > 0) {
				int i = 0;
				for(HashMap<String,String> item : mOriginalData ) {
					String fbUserName = mOriginalData.get(i).get("fb_name"); 
					if(fbUserName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
						results.add(item);
					}
					i++;
				}
				oReturn.values = results;
				oReturn.count = results.size();
			}else {
				// The full list itself is returned, not a copy; publishResults copies it into
				// mResults.
				oReturn.values = mOriginalData;
				oReturn.count = mOriginalData.size();
			}
			return oReturn;

		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The list is replaced in place, so the SimpleAdapter superclass keeps no separate
			// copy of what is shown.
			mResults.clear();
			if (results.count != 0) {
				mResults.addAll( (ArrayList<HashMap<String,String>>) results.values);
			}
			notifyDataSetChanged();

		}
	}
}
