package com.allanix.allanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The people screen: contacts and nearby users in two pages, a search box for the visible page,
 * the unread count, and a left drawer to the inbox and settings. It builds itself from the stored
 * prefs only, since it is also opened with a plain intent.
 */
public class HomeActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "HomeActivity";
	private static final int UNREAD_MESSAGES_LOADER_ID = 0;

	/**
	 * Page order. NearbyFragment dereferences its Bluetooth adapter when it becomes visible, which
	 * a FragmentPagerAdapter does for the first page before the fragment is created, so Nearby
	 * cannot be the first page.
	 */
	private static final int CONTACTS_PAGE = 0;
	private static final int NEARBY_PAGE = 1;

	private static final int DRAWER_PEOPLE = 0;
	private static final int DRAWER_INBOX = 1;
	private static final int DRAWER_SETTINGS = 2;

	private static final int MENU_GROUP_CHAT = 1;
	static final int MENU_INVITE_FRIENDS = 2;

	ActionBar mActionBar;
	private ViewPager mPager;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private TextView mUnreadCount;
	private Intent mGetInboxServiceIntent;
	private XMPPConnection mXMPPConnection;
	private boolean mIsFirstTime = true;

	/**
	 * Settings broadcasts this before relaunching the app after an account switch.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * The only entry to group creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_GROUP_CHAT, Menu.NONE, R.string.group_chat)
				.setIcon(R.drawable.ic_group_chat)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_INVITE_FRIENDS, Menu.NONE, R.string.invite_friends);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The app icon opens and closes the drawer.
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
				return true;
			case MENU_GROUP_CHAT:
				startActivity(new Intent(this, GroupChatCreationActivity.class));
				return true;
			case MENU_INVITE_FRIENDS:
				// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
				Bundle params = new Bundle();
				params.putString("message", getString(R.string.invite_message));
				((ContactsFragment) getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.pager + ":" + CONTACTS_PAGE)).sendRequestDialog(params);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which recreates the fragments that read it in their onCreate.
		SharedPreferences settings = getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, MODE_PRIVATE);
		String facebookAccessToken = settings.getString(CommonUtilities.FB_ACCESS_TOKEN, null);
		Allanix.setPrefs(settings.getString(CommonUtilities.UID, null),
				settings.getString(CommonUtilities.ACCESS_TOKEN, null), facebookAccessToken);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_people);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.actionbar_custom, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.people));
		mActionBar.setCustomView(view);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));

		mUnreadCount = (TextView) findViewById(R.id.unreadCount);

		EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mPager.getCurrentItem() == CONTACTS_PAGE) {
					ContactsFragment.filterContactsList(s.toString());
				} else {
					NearbyFragment.filterUsersList(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mDrawerList = (ListView) findViewById(R.id.leftDrawer);
		// A drawer is always a direct child of its DrawerLayout.
		mDrawerLayout = (DrawerLayout) mDrawerList.getParent();
		mDrawerList.setAdapter(new ArrayAdapter<Integer>(this, R.layout.drawer_row,
				CommonUtilities.LEFT_DRAWER_SCREEN_PICTURES) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.drawer_row, parent, false);
				}
				ImageView icon = (ImageView) convertView.findViewById(R.id.drawerIcon);
				icon.setImageResource(getItem(position));
				return convertView;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				switch (position) {
					case DRAWER_PEOPLE:
						break;
					case DRAWER_INBOX:
						startActivity(new Intent(HomeActivity.this, InboxActivity.class));
						// InboxActivity leaves with the mirror slide-down animation.
						overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
						break;
					case DRAWER_SETTINGS:
						startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
						break;
				}
			}
		});

		registerReceiver(mFinishReceiver, new IntentFilter("com.allanix.allanix.FINISH"));

		mGetInboxServiceIntent = new Intent(this, GetInboxService.class);

		new XMPPConnect(this, getString(R.string.facebook_application_id), facebookAccessToken).execute();
	}

	/**
	 * Called by XMPPConnect once the chat login succeeded.
	 */
	void onTaskCompleted(XMPPConnection connection) {
		mXMPPConnection = connection;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The provider notifies the unread count only while this screen is on top, so it is
		// queried again on every return.
		if (mIsFirstTime) {
			getSupportLoaderManager().initLoader(UNREAD_MESSAGES_LOADER_ID, null, this);
		} else {
			getSupportLoaderManager().restartLoader(UNREAD_MESSAGES_LOADER_ID, null, this);
		}
		mIsFirstTime = false;

		// Fetches incoming messages for as long as Home lives. A chat opened from a notification
		// stops it when it closes, so it is started again on every return.
		startService(mGetInboxServiceIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(mGetInboxServiceIntent);
		unregisterReceiver(mFinishReceiver);
		XMPPService.disconnect(mXMPPConnection);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String projection[] = { "SUM(unread)" };
		return new CursorLoader(this, AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI,
				projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// SUM over no rows is NULL, which getInt reads as 0.
		int unread = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		mUnreadCount.setText(String.valueOf(unread));
		mUnreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mUnreadCount.setVisibility(View.INVISIBLE);
	}

	private static class HomePagerAdapter extends FragmentPagerAdapter {

		public HomePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == NEARBY_PAGE) {
				return new NearbyFragment();
			}
			return new ContactsFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
