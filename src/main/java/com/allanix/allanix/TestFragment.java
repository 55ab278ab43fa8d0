/*
 * Shows one tutorial slide whose layout is chosen by name at runtime from a content string. That
 * string survives recreation through the saved state bundle: newInstance sets it directly, and
 * onCreate replaces it from saved state when present.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TestFragment extends Fragment {
	private static final String TAG = "TestFragment";
    private static final String KEY_CONTENT = "TestFragment:Content";

    static TestFragment newInstance(String content) {
        TestFragment fragment = new TestFragment();

        fragment.mContent = content;

        return fragment;
    }

    private String mContent;
    private View mView;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivity = getActivity();

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Resources res = mActivity.getResources();
    	// For content "2" this looks up layout tutorial_slide_2; getIdentifier returns 0 when no
    	// such layout exists.
    	int slideId = res.getIdentifier("tutorial_slide_" + mContent, "layout", mActivity.getPackageName());
        mView = inflater.inflate(slideId, container, false);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the string lets onCreate restore it after the system recreates the fragment,
        // because the field set by newInstance is not kept.
        outState.putString(KEY_CONTENT, mContent);
    }
}
