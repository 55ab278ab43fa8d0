/*
 * Shows a participant list that can be filtered by name and highlighted row by row, but offers no
 * way to remove anyone. getView draws each row from mResults and looks up that row's index in
 * mOriginalData to choose its background. It also starts an asynchronous profile picture load
 * whose bitmap is shown as a circle. ContactsFilter rebuilds mResults from mOriginalData with a
 * case-insensitive substring match on "fb_name", then refreshes the list. toggleSelection,
 * selectView and removeSelection edit the highlight set and redraw.
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Read-only participant list for GroupChatEditActivity. Rows come from mResults, the filtered view
 * of mOriginalData. Item ids are positions in mResults; the selection is keyed by position in
 * mOriginalData, so it stays on the same participant when the filter changes.
 */
public class ParticipantsInfoEditSimpleAdapter extends SimpleAdapter implements Filterable {
	private static final String TAG = ParticipantsInfoEditSimpleAdapter.class.getSimpleName();

	private ArrayList<HashMap<String, String>> mOriginalData;
	private ArrayList<HashMap<String, String>> mResults;
	
	private GroupChatEditActivity mContext;
	private Fragment mFragment;
	
	private ContactsFilter filter;
	private SparseBooleanArray mSelectedItemsIds;
	private final float mDensity;
	private final int mPictureSize;
	
	public ParticipantsInfoEditSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[]from, int[] to) {
        super(context, data, resource, from, to);

		// The two lists are separate copies of data. publishResults clears mResults before
		// refilling it, and if both fields were the same list that clear would also empty the
		// source the filter reads.
		mOriginalData = new ArrayList<HashMap<String, String>>(data);
		mResults = new ArrayList<HashMap<String, String>>(data);
		// The context must be a GroupChatEditActivity, or this cast throws ClassCastException.
		mContext = (GroupChatEditActivity) context;
		filter = new ContactsFilter();
		mSelectedItemsIds = new SparseBooleanArray();
		
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// Avatar edge in pixels for 50dp, truncated. Density 2.0 gives 100, and density 1.33 gives
		// 66 (66.5 cut down). The same value sizes the image request and the circle drawable.
		mPictureSize = (int) (50 * mDensity);
        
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
		// Ids are positions in the filtered list, so the same participant gets a different id once
		// the filter changes.
		return position;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		ViewHolder viewHolder;
		View view = convertView;
		
		// Only a new row is inflated and has its child views cached; a recycled row reuses the
		// ViewHolder stored in its tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.participant_row, null);
			
			viewHolder = new ViewHolder();
			viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
			viewHolder.userBadge = (ImageView) view.findViewById(R.id.userBadge);
			viewHolder.contactName = (TextView) view.findViewById(R.id.userName);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// indexOf compares maps by content, so two entries with equal keys and values both resolve
		// to the first. A row that is not found gives -1, which is never a key, so it draws white.
		view.setBackgroundResource(mSelectedItemsIds.get(mOriginalData.indexOf(mResults.get(position))) ? R.color.blueLightLight : R.color.white);
		
		// A row counts as an app user when its map has an "_id" key at all, whatever the value.
		final boolean isAllanixUser = mResults.get(position).containsKey("_id") ? true : false;
		final String fbUserId = mResults.get(position).get("fb_id");
    	final String fbUserName = mResults.get(position).get("fb_name").toUpperCase(Locale.getDefault());
    	
    	// The Facebook Graph picture is requested at exactly mPictureSize on each side, and the
    	// load finishes asynchronously. The listener swaps in a circular drawable only when a
    	// bitmap arrived; on failure or cancel nothing is done here.
    	ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + fbUserId + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, viewHolder.userPicture, null, new ImageLoadingListener() {
    		@Override
			public void onLoadingStarted(String imageUri, View view) {}
			@Override
			public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
	
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
					imageView.setImageDrawable(circleDrawable);
				}
			}
		});
    	
        viewHolder.contactName.setText(fbUserName);
        
        // Badge and name colour set app users apart from plain Facebook contacts.
        if (isAllanixUser == true) {
        	viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allanix_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
		} else {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_facebook_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueDark));
		}
		
        ImageButton removeParticipantButton = (ImageButton) view.findViewById(R.id.removeParticipantButton);
		// GONE hides the remove button and frees its space, which keeps this list view-only.
		removeParticipantButton.setVisibility(View.GONE);

		return view;
	}
	
	private class ContactsFilter extends Filter {
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
            
            if (constraint != null && constraint.toString().length() > 0) {
            	int i = 0;
            	for(HashMap<String, String> item : mOriginalData) {
            		String fbUserName = mOriginalData.get(i).get("fb_name");
                    if(fbUserName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        results.add(item);
                    }
                
                    i++;
                }
                
                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                oReturn.values = mOriginalData;
                oReturn.count = mOriginalData.size();
            }
            
            return oReturn;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	// Runs on the UI thread, and zero matches leave the list empty. addAll copies
        	// references into mResults, so even when values is mOriginalData, a later clear of
        	// mResults leaves mOriginalData intact.
        	mResults.clear();
        	
            if (results.count != 0) {
            	mResults.addAll((ArrayList<HashMap<String, String>>) results.values);
            }
            
            notifyDataSetChanged();
        }
    }
	
	private static class ViewHolder {
		private ImageView userPicture;
		private ImageView userBadge;
		private TextView contactName;
	}
	
	public void toggleSelection(int position)	{
		// The filtered position is turned into an mOriginalData index, so the highlight follows
		// the participant across filter changes.
		int index = mOriginalData.indexOf(mResults.get(position));
		selectView(index, !mSelectedItemsIds.get(index));
	}
	
	public void removeSelection() {
		// Replaces the array instead of clearing it, so an array fetched earlier through
		// getSelectedIds keeps its old entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	/**
	 * position is an index into mOriginalData. A false value deletes the key rather than storing
	 * false, so getSelectedCount counts only highlighted rows.
	 */
	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, value);
		} else {
			mSelectedItemsIds.delete(position);
		}
		
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}
	
	/**
	 * Returns the live array, keyed by mOriginalData index.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
}
