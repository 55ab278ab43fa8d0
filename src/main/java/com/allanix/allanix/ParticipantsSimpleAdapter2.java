/*
 * Lists the participants of a group being created and lets the user remove any of them except the
 * current user. getView draws each row from the filtered list mResults, picks its background from
 * a selection set keyed by mOriginalData index, and loads a circular profile picture. The remove
 * button takes the participant out of both lists and reports the index in mOriginalData to
 * GroupChatCreationActivity.removeParticipant, then redraws. ContactsFilter narrows mResults by a
 * case-insensitive match on "fb_name".
 */
package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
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

public class ParticipantsSimpleAdapter2 extends SimpleAdapter implements Filterable {
	private static final String TAG = ParticipantsSimpleAdapter2.class.getSimpleName();

	private ArrayList<HashMap<String, String>> mOriginalData;
	private ArrayList<HashMap<String, String>> mResults;
	
	private GroupChatCreationActivity mContext;
	
	private ContactsFilter filter;
	private SparseBooleanArray mSelectedItemsIds;
	private final float mDensity;
	private final int mPictureSize;
	private String mMyUserId;
	
	public ParticipantsSimpleAdapter2(Context context, ArrayList<HashMap<String, String>> data, String myUserId, int resource, String[]from, int[] to) {
        super(context, data, resource, from, to);

		// Separate copies matter for two reasons: publishResults clears mResults in place, and
		// removal edits both lists independently.
		mOriginalData = new ArrayList<HashMap<String, String>>(data);
		mResults = new ArrayList<HashMap<String, String>>(data);
		// The context must be a GroupChatCreationActivity, because removals are reported to it;
		// any other context makes this cast throw ClassCastException.
		mContext = (GroupChatCreationActivity) context;
		filter = new ContactsFilter();
		mSelectedItemsIds = new SparseBooleanArray();
		mMyUserId = myUserId;
		
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// Avatar size in pixels for 50dp, truncated; density 2.0 gives 100.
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
		// The filtered position at bind time, captured for the remove button's click handler.
		final int index = position;
		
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
		
		// The row's map is found in the full list by content equality; a miss gives -1, which is
		// never a key, so the row stays white.
		view.setBackgroundResource(mSelectedItemsIds.get(mOriginalData.indexOf(mResults.get(position))) ? R.color.blueLightLight : R.color.white);
		
		// This is null for rows without "_id", that is, rows that are not app users.
		final String userId = mResults.get(position).get("_id");
		final boolean isAllanixUser = mResults.get(position).containsKey("_id") ? true : false;
		final String fbUserId = mResults.get(position).get("fb_id");
    	final String fbUserName = mResults.get(position).get("fb_name").toUpperCase(Locale.getDefault());
    	
    	// Asks for a square picture of mPictureSize pixels, and only a non-null bitmap replaces
    	// the view's image with a circle.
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
        
        if (isAllanixUser == true) {
        	viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allanix_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
		} else {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_facebook_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueDark));
		}
		
        // The current user cannot remove himself from the participants
        ImageButton removeParticipantButton = (ImageButton) view.findViewById(R.id.removeParticipantButton);
        // Null-safe equality: when both ids are null, the button is hidden too.
        if (userId == null ? mMyUserId == null : userId.equals(mMyUserId)) {
        	// INVISIBLE keeps the button's space, so this row lines up with the others.
        	removeParticipantButton.setVisibility(View.INVISIBLE);
		} else {
			removeParticipantButton.setVisibility(View.VISIBLE);
			// A new listener replaces the old one on every bind, so a recycled row acts on its
			// current index and not on the row it showed before.
			removeParticipantButton.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
					// The activity receives the position in mOriginalData, which is in the order of
					// its own list, so a filter does not change which participant goes.
					int original = mOriginalData.indexOf(mResults.remove(index));
					// original was looked up before this removal, so it is the participant's slot
					// before the list shifts. Entries after it move down by one, and the activity
					// is told this same pre-removal index.
					mOriginalData.remove(original);
					mContext.removeParticipant(original);
			    	// Each visible row is rebound, which refreshes the index that other rows'
			    	// listeners captured; until then those values would point past the removed
			    	// row.
			    	notifyDataSetChanged(); 
				}
			});
		}
		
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
        	// Runs on the UI thread, and no matches means no rows. Only element references are
        	// added, so clearing mResults never empties mOriginalData.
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
		// Converts the filtered position to an mOriginalData index, the key the selection uses.
		int index = mOriginalData.indexOf(mResults.get(position));
		selectView(index, !mSelectedItemsIds.get(index));
	}
	
	public void removeSelection() {
		// Replaces the array, so an instance returned earlier by getSelectedIds keeps its old
		// entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	/**
	 * Takes an mOriginalData index. A false value deletes the key rather than storing false, so
	 * getSelectedCount counts only selected rows.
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
	
	public SparseBooleanArray getSelectedIds() {
		// Returns the live array keyed by mOriginalData index, not a copy.
		return mSelectedItemsIds;
	}
}
