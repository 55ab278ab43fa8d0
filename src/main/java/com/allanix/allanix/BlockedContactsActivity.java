/*
 * Lists the contacts whose blocked flag is 1 and opens a detail panel for the one tapped. A
 * CursorLoader queries the users content URI, and its cursor is swapped into a
 * BlockedContactsSimpleCursorAdapter. A click copies that row's columns, plus the saved token and
 * user id, into the arguments of a new BlockedContactInfoFragment. The loader is started on the
 * first onResume and restarted on each later one, so changes made while away show up on return.
 */
package com.allanix.allanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class BlockedContactsActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "BlockedContactsActivity";
	private static final int BLOCKED_CONTACTS_LOADER_ID = 0;
	/**
	 * Static, so every instance shares the values last read from ALLANIX_PREFS in onCreate. Both
	 * are null if the preferences hold no entry.
	 */
	private static String mAccessToken;
	private static String mMyId;

	private Cursor mBlockedContactsCursor;
	private CursorAdapter mBlockedContactsCursorAdapter;
	/**
	 * Cleared in onStop, which makes onResume restart the loader rather than init it after the
	 * activity has been hidden.
	 */
	private boolean mIsFirstTime = true;
	private ListView mBlockedContactsList;

	ActionBar mActionBar;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;

		// The action bar's up arrow finishes the activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			toReturn = false;
		}

		return toReturn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blocked_contacts_list);
		
		Typeface typefaceMedium = Typeface.createFromAsset(
				getAssets(), "fonts/din_medium.ttf");

		SharedPreferences settings = this.getSharedPreferences("ALLANIX_PREFS", MODE_PRIVATE);
		mMyId = settings.getString("UID", null);
		mAccessToken = settings.getString("ACCESS_TOKEN", null);
		
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_blocked_contacts);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
				
		LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_custom, null);
		final TextView titleTV = (TextView) v.findViewById(R.id.title);
		titleTV.setText(getString(R.string.blocked_contacts).toUpperCase(Locale.getDefault()));
		mActionBar.setCustomView(v);
		
		// Must run before the click listener is set, since it is what assigns
		// mBlockedContactsList.
		getBlockedContactsList();

		mBlockedContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter is the SimpleCursorAdapter subclass set in getBlockedContactsList.
				// Its current cursor is moved to the tapped row before any column is read.
				Cursor cursor = ((SimpleCursorAdapter)mBlockedContactsCursorAdapter).getCursor();
                cursor.moveToPosition(position);
				
				String uid = cursor.getString(cursor.getColumnIndex("_id"));
				String fbId = cursor.getString(cursor.getColumnIndex("fb_id"));
				// The name is upper-cased with the default locale, so the fragment shows it the
				// same way the list does.
				String fbName = cursor.getString(cursor.getColumnIndex("fb_name")).toUpperCase(Locale.getDefault());
				int chatOn = cursor.getInt(cursor.getColumnIndex("chat_on"));
				int blocked = cursor.getInt(cursor.getColumnIndex("blocked"));

				Bundle bundle = new Bundle();
				bundle.putString("ACCESS_TOKEN", mAccessToken);
				bundle.putString("UID", mMyId);
				bundle.putString("_id", uid);
				bundle.putString("fb_id", fbId);
				bundle.putString("fb_name", fbName);
				bundle.putInt("chat_on", chatOn);
				bundle.putInt("blocked", blocked);

				Fragment blockedContactInfoFragment = new BlockedContactInfoFragment();
				blockedContactInfoFragment.setArguments(bundle);

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.slide_down_from_top,
						R.anim.slide_down_from_bottom);

				// The fragment is added on top of the whole content area rather than replacing the
				// list, and with no back stack entry. It detaches itself on an upward fling.
				fragmentTransaction.add(android.R.id.content,
							blockedContactInfoFragment).commit();

			}
		});

	}

	private void getBlockedContactsList() {

		// Starts with no cursor. Rows appear once onLoadFinished swaps in the loader's result.
		mBlockedContactsCursorAdapter = new BlockedContactsSimpleCursorAdapter(
				this, null);

		mBlockedContactsList = (ListView) findViewById(R.id.blockedContactsList);
		mBlockedContactsList.setAdapter(mBlockedContactsCursorAdapter);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// A null projection returns every column, which the adapter and click handler read by
		// name. The "1" argument matches rows with blocked = 1.
		String where = "blocked = ?";

		String[] selectionArgs = { "1" };
		CursorLoader cl = new CursorLoader(this,
				AllanixContentProvider.USERS_CONTENT_URI, null, where,
				selectionArgs, null);

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mBlockedContactsCursorAdapter.swapCursor(cursor);
		mBlockedContactsCursor = cursor;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mBlockedContactsCursorAdapter.swapCursor(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mIsFirstTime)
			getSupportLoaderManager()
					.initLoader(BLOCKED_CONTACTS_LOADER_ID, null, this);
		else
			getSupportLoaderManager().restartLoader(BLOCKED_CONTACTS_LOADER_ID,
					null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mIsFirstTime = false;
	}

}
