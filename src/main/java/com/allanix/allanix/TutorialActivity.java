/*
 * Shows a fixed set of tutorial slides in a swipeable pager: the adapter creates one TestFragment
 * per position and hands it its one-based slide number as a string.
 */
package com.allanix.allanix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Pages through the tutorial slides. Page n shows layout tutorial_slide_n.
 */
public class TutorialActivity extends SherlockFragmentActivity {

	private static final String TAG = "TutorialActivity";
	/**
	 * getCount returns this, so pager positions 0 to 2 become slide numbers "1" to "3".
	 */
	private static final int SLIDES = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter calls getItem only for pages its fragment manager has no fragment
		// for yet, so a re-created activity reuses its existing slides.
		pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
	}

	private static class TutorialPagerAdapter extends FragmentPagerAdapter {

		public TutorialPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Slides are numbered from 1
			return TestFragment.newInstance(String.valueOf(position + 1));
		}

		@Override
		public int getCount() {
			return SLIDES;
		}
	}
}
