package com.allanix.allanix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * One page of the emoticon picker, showing the set at index mId of CommonUtilities.EMOTICONS_SETS.
 */
public class EmoticonsGridFragment extends Fragment {

	private static final String TAG = "EmoticonsGridFragment";
	
	ArrayList<String> emoticons;
	
	int mId;
	
	EmoticonsGridAdapter.KeyClickListener mListener;
	
	Activity mActivity;
	
	/**
	 * The set index goes into the arguments, which a fragment re-created by the fragment manager
	 * keeps; such a fragment takes its activity as the listener. setRetainInstance keeps this same
	 * instance, and with it these fields, across configuration changes.
	 */
	static Fragment newInstance(int id, EmoticonsGridAdapter.KeyClickListener listener) {
		EmoticonsGridFragment fragment = new EmoticonsGridFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		fragment.setArguments(args);
		fragment.mListener = listener;
		return (fragment);
	} 
	
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate");
	    mActivity = this.getActivity();
	    mId = getArguments().getInt("id");
	    if (mListener == null)
	    	mListener = (EmoticonsGridAdapter.KeyClickListener) mActivity;
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
    	View v = (View) inflater.inflate(R.layout.emoticons_grid, container, false);
		final ArrayList<String> emoticons = new ArrayList<String>();
		String[] emoticonsSet = CommonUtilities.EMOTICONS_SETS.get(mId);
		// Strip the first and last character of each emoticon code to get its image name
	    for (int i = 0; i<emoticonsSet.length; i++) {
	    	// Drops the first and last character. For example, "[abc]" becomes "abc.png". A code
	    	// shorter than two characters throws StringIndexOutOfBoundsException.
	    	String thisEmo = emoticonsSet[i].substring(1, emoticonsSet[i].length() - 1);
	    	emoticons.add(thisEmo + ".png");
	    }
	    
	    GridView grid = (GridView) v.findViewById(R.id.emoticons_grid);
	    
	    EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), emoticons, 0, mListener);
	    grid.setAdapter(adapter);
	    return v;
    }
	
}
