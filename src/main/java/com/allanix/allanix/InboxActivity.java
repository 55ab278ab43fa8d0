/*
 * Shows the conversation list and opens a chat for the tapped row. onCreate builds the action bar
 * and wires the list to an adapter that has no cursor yet. onResume then starts two loaders: one
 * for all conversations and one that sums the unread counts. onLoadFinished hands the conversation
 * cursor to the adapter and also keeps it for the delete menu. onPause clears mIsFirstTime, so
 * each later resume restarts the loaders and requeries instead of reusing the old results.
 */
package com.allanix.allanix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

/**
 * This class implements the inbox and moves to corresponding conversation.
 */
public class InboxActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "InboxActivity";
	/**
	 * Loader ids. onCreateLoader, onLoadFinished and onLoaderReset all switch on them, so the two
	 * values must stay distinct.
	 */
	private final static int UNREAD_MESSAGES_LOADER_ID = 0;
	private final static int CONVERSATIONS_LOADER_ID = 1;

	ActionBar mActionBar;
	/**
	 * Total of the unread column over all conversations, set by the unread loader. It is 0 when
	 * that cursor has no row or the loader is reset.
	 */
	private int mUnreadMessages;
	/**
	 * The same cursor the adapter shows, kept so the context menu can turn a long-pressed position
	 * into a conversation id. It stays null until the first conversations load finishes.
	 */
	private Cursor mConversationsCursor;
	private SimpleCursorAdapter mInboxSimpleCursorAdapter;
	private ListView mInboxList;

	/**
	 * True until the first onPause. It makes onResume choose initLoader on the first pass and
	 * restartLoader afterwards.
	 */
	private boolean mIsFirstTime = true;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the inbox with the slide-down animation and reports false. Any
		// other item reports true and does nothing.
		boolean handle = true;
		switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					overridePendingTransition(R.anim.slide_down_from_top,
							R.anim.slide_down_from_bottom);
					handle = false;
					break;
		}
		return handle;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.choose_action));
		// The item gets no id, so onContextItemSelected recognizes it by comparing its title with
		// the same string.
		menu.add(getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position is the list row index, which equals the cursor position because the
		// adapter shows this cursor row by row.
		mConversationsCursor.moveToPosition(info.position);
		String conversationId = mConversationsCursor
				.getString(mConversationsCursor
						.getColumnIndex("_id"));
		if (getString(R.string.delete).equals(item.getTitle())) {
			deleteConversation(conversationId);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_list);

		// Initializes Facebook configuration
		Settings.publishInstallAsync(this,
				getString(R.string.facebook_application_id));

		Typeface typefaceMedium = Typeface.createFromAsset(getAssets(),
				"fonts/din_medium.ttf");

		// Prepares the ActionBar
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_inbox);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.actionbar_custom, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.inbox));
		mActionBar.setCustomView(view);

		// If the conversation list is empty it advertises you
		// to make people proximity search
		getConversationsList();

		// The people button closes the inbox with the same slide-down animation as the Up button.
		final Button peopleButton = (Button) findViewById(R.id.peopleButton);
		peopleButton.setTypeface(typefaceMedium);
		peopleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InboxActivity.this.finish();
				InboxActivity.this.overridePendingTransition(
						R.anim.slide_down_from_top,
						R.anim.slide_down_from_bottom);
			}
		});
	}

	public void getConversationsList() {
		// Created with no cursor, so rows appear only after the conversations loader delivers one
		// in onLoadFinished. The empty view shows until then.
		mInboxSimpleCursorAdapter = new InboxSimpleCursorAdapter(this, null);
		mInboxList = (ListView) findViewById(R.id.inboxList);
		mInboxList.setEmptyView(findViewById(R.id.inboxListEmpty));
		mInboxList.setAdapter(mInboxSimpleCursorAdapter);
		registerForContextMenu(mInboxList);
		mInboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the clicked row from the adapter's current cursor. The conversation _id is
				// sent both as conversation_id and as _id, the name is upper-cased in the default
				// locale, and notificationId is 0.
				Cursor cursor = mInboxSimpleCursorAdapter.getCursor();
				cursor.moveToPosition(position);
				String uid = cursor.getString(cursor
						.getColumnIndex("_id"));
				String fbId = cursor.getString(cursor
						.getColumnIndex("fb_id"));
				String fbName = cursor
						.getString(cursor
								.getColumnIndex("fb_name"))
						.toUpperCase(Locale.getDefault());
				int chatOn = cursor.getInt(cursor
						.getColumnIndex("chat_on"));

				Intent intentMessagesActivity = new Intent(InboxActivity.this,
						ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("notificationId", 0);
				bundle.putString("conversation_id", uid);
				bundle.putString("_id", uid);
				bundle.putString("fb_id", fbId);
				bundle.putString("fb_name", fbName);
				bundle.putInt("chat_on", chatOn);
				intentMessagesActivity.putExtras(bundle);
				startActivity(intentMessagesActivity);
			}
		});
	}

	public void deleteConversation(String conversationId) {
		// The conversation is chosen by this selection and its argument, not by the URI path,
		// which ends in the literal segment _id.
		String selection = "_id = ?";
		String[] selectionArgs = { conversationId };
		// Builds the content URI for a particular conversation
		Uri uri = Uri.parse(AllanixContentProvider.CONVERSATIONS_CONTENT_URI
				+ "/_id");

		getContentResolver().delete(uri, selection, selectionArgs);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
			case UNREAD_MESSAGES_LOADER_ID: {
				// The projection asks for a single aggregate column, so the result is one row
				// whose column 0 is the unread total.
				String projection[] = { "SUM(unread)" };
				loader = new CursorLoader(this,
						AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI,
						projection, null, null, null);
				break;
			}
			case CONVERSATIONS_LOADER_ID:
				loader = new CursorLoader(this,
						AllanixContentProvider.CONVERSATIONS_CONTENT_URI,
						null, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case UNREAD_MESSAGES_LOADER_ID: {
				// An empty cursor sets the total to 0.
				if (cursor.moveToFirst()) {
					mUnreadMessages = cursor.getInt(0);
				} else {
					mUnreadMessages = 0;
				}
				break;
			}
			case CONVERSATIONS_LOADER_ID:
				// swapCursor returns the old cursor without closing it. The loader owns both
				// cursors and closes the old one itself.
				mInboxSimpleCursorAdapter.swapCursor(cursor);
				mConversationsCursor = cursor;
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case UNREAD_MESSAGES_LOADER_ID: {
				mUnreadMessages = 0;
				break;
			}
			case CONVERSATIONS_LOADER_ID:
				// Drops the adapter's reference before the loader closes the cursor.
				mInboxSimpleCursorAdapter.swapCursor(null);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIsFirstTime) {
			getSupportLoaderManager()
					.initLoader(CONVERSATIONS_LOADER_ID, null, this);
			getSupportLoaderManager().initLoader(UNREAD_MESSAGES_LOADER_ID,
					null, this);
		} else {
			// Later resumes, such as coming back from ChatActivity, restart both loaders so that
			// new messages and read state show up.
			getSupportLoaderManager().restartLoader(CONVERSATIONS_LOADER_ID,
					null, this);
			getSupportLoaderManager().restartLoader(UNREAD_MESSAGES_LOADER_ID,
					null, this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsFirstTime = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart, so the analytics session covers the span in which
		// the activity is visible.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
