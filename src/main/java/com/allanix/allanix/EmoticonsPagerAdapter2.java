/*
 * Supplies one emoticon grid page for each slot of the given list; the list's size sets the page
 * count.
 */
package com.allanix.allanix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class EmoticonsPagerAdapter2 extends FragmentPagerAdapter {

	private List<Fragment> fragments;
	private EmoticonsGridAdapter.KeyClickListener mListener;
	
	public EmoticonsPagerAdapter2(FragmentManager fm, List<Fragment> fragments, EmoticonsGridAdapter.KeyClickListener listener) {
		super(fm);
		this.fragments = fragments;
		mListener = listener;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Overwrites the slot with a new fragment whose set index is the position; the slot's old
		// contents are never read.
		fragments.set(position, EmoticonsGridFragment.newInstance(position, mListener));
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
