/*
 * Backs a filterable contact list in which tapping rows marks contacts, with a cap on how many can
 * be marked. getView draws rows from mResults, colours each by whether its mOriginalData index is
 * in the caller-supplied selection array, and loads a circular profile picture. ContactsFilter
 * narrows mResults by a case-insensitive substring of "fb_name". Selection changes go through
 * selectView, which writes straight into the shared array, so the caller sees them without being
 * told.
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
 * Contact picker list. The selection array comes from the caller and is shared with it, keyed by
 * position in the caller's full list, not the filtered one. At most 14 rows can be selected at once.
 */
public class ParticipantsSimpleAdapter extends SimpleAdapter implements Filterable {
	private static final String TAG = ParticipantsSimpleAdapter.class.getSimpleName();

	private ArrayList<HashMap<String, String>> mOriginalData;
	private ArrayList<HashMap<String, String>> mResults;
	
	private Context mContext;
	private Fragment mFragment;
	
	private ContactsFilter filter;
	private SparseBooleanArray mSelectedItemsIds;
	private final float mDensity;
	private final int mPictureSize;
	
	public ParticipantsSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, SparseBooleanArray selectedItemsIds, int resource, String[]from, int[] to, Fragment fragment) {
        super(context, data, resource, from, to);

		// mResults must be a distinct list from mOriginalData, because publishResults clears
		// mResults in place before refilling it.
		mOriginalData = new ArrayList<HashMap<String, String>>(data);
		mResults = new ArrayList<HashMap<String, String>>(data);
		mContext = context;
		mFragment = fragment;
		filter = new ContactsFilter();
		// The caller's array is stored without a copy, so this adapter and the caller read and
		// write the same entries.
		mSelectedItemsIds = selectedItemsIds;
		
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// The pixel size of a 50dp avatar, truncated. For example, density 3.0 gives 150 and
		// density 1.5 gives 75.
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
		// Position-based ids change whenever the filter changes the rows shown.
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
		
		// Inflating and caching child views happens only for a fresh row; a recycled one gets its
		// ViewHolder from the tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.contact_row, null);
			
			viewHolder = new ViewHolder();
			viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
			viewHolder.userBadge = (ImageView) view.findViewById(R.id.userBadge);
			viewHolder.contactName = (TextView) view.findViewById(R.id.userName);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The background is chosen by looking the row's map up in the full list by content. A
		// lookup miss yields -1, which is never stored, so that row stays white.
		view.setBackgroundResource(mSelectedItemsIds.get(mOriginalData.indexOf(mResults.get(position))) ? R.color.blueLightLight : R.color.white);
		
		// Only the presence of "_id" matters here, not its value.
		final boolean isAllanixUser = mResults.get(position).containsKey("_id") ? true : false;
		final String fbUserId = mResults.get(position).get("fb_id");
    	final String fbUserName = mResults.get(position).get("fb_name").toUpperCase(Locale.getDefault());
    	
    	// The request asks for a square picture of mPictureSize pixels. The circular drawable is
    	// applied only when a non-null bitmap comes back; the other callbacks do nothing.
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
        
        // App users get the app badge and the lighter name colour; everyone else gets the Facebook
        // badge and the darker colour.
        if (isAllanixUser == true) {
        	viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allanix_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
		} else {
			viewHolder.userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_facebook_badge));
        	viewHolder.contactName.setTextColor(mContext.getResources().getColor(R.color.blueDark));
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
        	// Runs on the UI thread. An empty result leaves no rows, and addAll copies element
        	// references only, so mOriginalData is never cleared through mResults.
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
		// Maps the filtered position back to the full list, because selection keys are
		// mOriginalData indexes.
		int index = mOriginalData.indexOf(mResults.get(position));
		selectView(index, !mSelectedItemsIds.get(index));
	}
	
	public void removeSelection() {
		// Swaps in a new array, so from here on the adapter no longer shares the caller's array,
		// and the caller's reference keeps its old entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	public void selectView(int position, boolean value) {
		if (value) {
			// A new selection is accepted only while size + 1 is below GROUP_CHAT_MAX_USERS, so at
			// most GROUP_CHAT_MAX_USERS - 1 rows can be selected. Once the cap is reached the
			// array is unchanged and a toast is shown instead.
			if (mSelectedItemsIds.size() + 1 < CommonUtilities.GROUP_CHAT_MAX_USERS) {
				mSelectedItemsIds.put(position, value);
				notifyDataSetChanged();
			} else {
				Toast toast = Toast.makeText(mContext, mContext.getString(R.string.group_chat_max_users), Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// Deleting the key rather than storing false keeps size() equal to the number of
			// selected rows, which the cap check above relies on.
			mSelectedItemsIds.delete(position);
			notifyDataSetChanged();
		}
	}
	
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}
	
	public SparseBooleanArray getSelectedIds() {
		// Returns the live selection array, keyed by mOriginalData index.
		return mSelectedItemsIds;
	}
}
