/*
 * Builds the contacts screen from two asynchronous sources: rows with contact = 1 in the users
 * content provider, read through a CursorLoader, and the signed-in user's Facebook friends, which
 * a server call then marks with app user ids. Each source sets its own ready flag and then calls
 * mergeContactsLists. The merge proceeds only when both flags are set; it then removes duplicates,
 * sorts the entries and hands them to a new ContactsSimpleAdapter. A refresh clears both flags,
 * fetches contacts into the provider and friends from the Graph API again, and waits for both.
 * Tapping a row stores that user and opens ChatActivity.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the merged, name-sorted list of stored Allanix contacts and Facebook friends. The list is
 * built only after both sources have reported ready, and is rebuilt on every pull-to-refresh.
 */
public class ContactsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ContactsFragment";

	public static final String BROADCAST = "com.allanix.allanix.android.action.broadcast";

	Long mEventOpt = 0L;

	/**
	 * Static, so every instance shares it. It holds the adapter from the most recent
	 * getContactsList, which is the one filterContactsList acts on.
	 */
	private static ContactsSimpleAdapter mAdapter;

	private View mView;
	private Activity mActivity;
	private Fragment mFragment;

	/**
	 * Cleared in onStop, so the first onResume calls initLoader and every later one calls
	 * restartLoader.
	 */
	private boolean mIsFirstTime = true;
	private boolean mIsVisibleToUser;

	/**
	 * True between onStop and onResume. During that time onLoadFinished keeps the previous
	 * mAllanixContactsList instead of reading the cursor.
	 */
	private boolean mIsStop = false;
	/**
	 * Set in onDestroy; filterAllanixUsersHandler drops any reply that arrives after it.
	 */
	private boolean mIsDestroy = false;

	/**
	 * Reused by each merge to detect duplicates through Contact's equals and hashCode, and cleared
	 * at the start of every merge.
	 */
	private Set<Contact> mContactsHashSet = new HashSet<Contact>();

	/**
	 * The merged, sorted result handed to the adapter, which copies it on construction.
	 */
	private ArrayList<HashMap<String, String>> mContactsList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mAllanixContactsList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mFacebookContactsList = new ArrayList<HashMap<String, String>>();

	private boolean mPendingRequest = false;
	/**
	 * The two merge gates. Each is set by its own source, and both are reset by
	 * refreshContactsList. While both stay true, any later loader result or friends reply rebuilds
	 * the list at once.
	 */
	private boolean mAllanixContactsListReady = false;
	private boolean mFacebookContactsListReady = false;

	/**
	 * Read once in onCreate and sent with both server requests.
	 */
	private String mMyUserId;
	private String mAccessToken;

	/**
	 * Created by refreshContactsList and dismissed when the merged list is shown or the fragment
	 * is destroyed.
	 */
	private ProgressDialog mDialog;
	private PullToRefreshListView mContactsListView;

	Tracker mTracker;

	private String mFbId;
	private String mFbName;

	private static final int USERS_LOADER_ID = 0;

	/**
	 * Handles the reply to getContacts. msg.obj is parsed as a JSON array of objects with id,
	 * fb_id and fb_name, and each object becomes a users row with contact = 1, the value
	 * onCreateLoader selects.
	 */
	final Handler getContactsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				JSONArray jsonArray = new JSONArray(msg.obj.toString());

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObject = jsonArray.getJSONObject(i);
					String allanixUserId = jObject.getString("id");
					String fbId = jObject.getString("fb_id");
					String fbName = jObject.getString("fb_name");

					// Create db entry
					ContentValues values = new ContentValues();
					values.put("_id", allanixUserId);
					values.put("fb_id", fbId);
					values.put("fb_name", fbName);
					values.put("contact", 1);
					values.put("chat_on", CommonUtilities.ALLANIX);
					mActivity.getContentResolver().insert(
							AllanixContentProvider.USERS_CONTENT_URI, values);
				}

			} catch (JSONException e) {
				// A malformed entry ends the loop, and rows already inserted for earlier entries
				// stay.
				e.printStackTrace();
			}
			// Reloads the users loader even when nothing was stored, so a refresh always ends.
			mActivity.getContentResolver().notifyChange(AllanixContentProvider.USERS_CONTENT_URI, null);
		}
	};

	/**
	 * Gives a Allanix "_id" to each Facebook friend whose fb_id matches a "fbuser" in the reply.
	 * The adapter and the click handler treat the presence of "_id" as meaning a Allanix user.
	 * Unmatched friends get no "_id" key at all.
	 */
	final Handler filterAllanixUsersHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mIsDestroy) {
				return;
			}

			Log.d(TAG, "filterAllanixUsersHandler");

			try {

				JSONArray jsonArray = new JSONArray(msg.obj.toString());

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObject = jsonArray.getJSONObject(i);
					String fbId = jObject.getString("fbuser");
					String allanixUserId = jObject.getString("_id");
					// Every friend is scanned for each reply entry, so a friend matched by several
					// entries keeps the last _id. Example: entries {fbuser 7, _id a} and {fbuser
					// 7, _id b} leave friend 7 with _id b.
					for (HashMap<String, String> contact : mFacebookContactsList) {
						if (contact.get("fb_id").equals(fbId)) {
							contact.put("_id", allanixUserId);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Set even when parsing fails, so the merge still runs with whatever ids were attached
			// before the failure.
			mFacebookContactsListReady = true;
			mergeContactsLists();
		}
	};

	// Compare based on facebook name
	private Comparator<HashMap<String, String>> mComparator = new Comparator<HashMap<String, String>>() {
		@Override
		public int compare(HashMap<String, String> contact1, HashMap<String, String> contact2) {
			int compOut = 0;

			try {
				String str1 = contact1.get("fb_name");
				String str2 = contact2.get("fb_name");
				// compareToIgnoreCase puts "alice" before "Bob". A plain compareTo would reverse
				// them, because 'B' sorts before 'a'.
				compOut = str1.compareToIgnoreCase(str2);
			} catch (Exception ex) {
				// Any exception, such as one from a missing name, makes the pair compare as equal
				// instead of stopping the sort.
				compOut = 0;
				ex.printStackTrace();
			}
			return compOut;
		}
	};

	/**
	 * The running friends request. Its callback returns early once onDestroy has cancelled it.
	 */
	RequestAsyncTask mFriendsRequestAsyncTask;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragment = this;
		// Cached here and used by the handlers and the click listener instead of calling
		// getActivity each time.
		mActivity = getActivity();

		mMyUserId = Allanix.getMyUserId();
		mAccessToken = Allanix.getAccessToken();

		// Only friends are fetched here; the app-user side comes from the loader started in
		// onResume. mAllanixContactsListReady is set only in onLoadFinished, so the first merge,
		// which needs mView, comes after onCreateView.
		getFriends();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.contacts_list, container, false);
		return mView;

	}

	/**
	 * Without an open Facebook session no request is made, and the list is built from the Allanix
	 * contacts alone.
	 */
	private void getFriends() {
		Session session = Session.getActiveSession();

		if (session != null && session.getState().isOpened()) {

			Request friendsRequest = Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {

							if (mFriendsRequestAsyncTask.isCancelled()) {
								return;
							}

							// Cleared only when a reply arrives, so the previous friends stay in
							// place until new ones replace them.
							mFacebookContactsList.clear();
							JSONArray facebookUsers = new JSONArray();

							if (users != null) {
								for (int i = 0; i < users.size(); i++) {

									HashMap<String, String> facebookContactMap = new HashMap<String, String>();
									GraphUser user = users.get(i);
									facebookContactMap.put("fb_id", user.getId());
									facebookContactMap.put("fb_name", user.getName());
									// Friend ids are collected as a JSON array, whose text becomes
									// the fbids parameter of filterAllanixUsers.
									facebookUsers.put(user.getId());

									mFacebookContactsList.add(facebookContactMap);

								}
								// With a null user list no filter request is sent, and the
								// merge runs with no Facebook friends.
								filterAllanixUsers(facebookUsers.toString());
							} else {
								mFacebookContactsListReady = true;
								mergeContactsLists();
							}
						}

					});

			Bundle params = new Bundle();
			// Limits the Graph reply to the id and name fields that are copied into each map.
			params.putString("fields", "id, name");
			friendsRequest.setParameters(params);

			mFriendsRequestAsyncTask = friendsRequest.executeAsync();
		} else {
			// There is no merge call here. The loader or the getContacts path triggers the merge
			// later and finds this flag already set.
			mFacebookContactsListReady = true;
		}

	}
	
	/**
	 * Shows a Facebook requests dialog built from params and reports the outcome in a toast. A
	 * cancel error, or a completed dialog with no "request" value, counts as cancelled. Any other
	 * error counts as a network error, and a "request" value counts as sent.
	 */
	public void sendRequestDialog(Bundle params) {

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				getActivity(), Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getString(R.string.request_cancelled),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getString(R.string.network_error),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getString(R.string.request_sent),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getString(R.string.request_cancelled),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				}).build();
		requestsDialog.show();
	}

	/**
	 * Asks the server for the user's contacts. getContactsHandler stores them in the provider and
	 * notifies the users URI, which makes the loader deliver them to onLoadFinished.
	 */
	public void getContacts() {
		// Add parameters
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The "" + prefix turns each value into a String; a null becomes the text "null".
		nameValuePairs.add(new BasicNameValuePair("access_token", "" + mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + mMyUserId));

		// Execute requests
		JSONfunctions myJSONfunctions = new JSONfunctions();
		myJSONfunctions.execute("https://api.chatapp.example/get_contacts",
				nameValuePairs, null, getContactsHandler);
	}

	/**
	 * Sends the friend ids so the server can report which of them are app users, and
	 * filterAllanixUsersHandler attaches the returned ids. Unlike in getContacts, the token and
	 * user id are passed as they are.
	 */
	private void filterAllanixUsers(String facebookUsersList) {
		// Add parameters
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", mMyUserId));
		nameValuePairs.add(new BasicNameValuePair("with_id", "true"));
		nameValuePairs.add(new BasicNameValuePair("fbids", facebookUsersList));

		// Execute requests
		JSONfunctions myJSONfunctions = new JSONfunctions();
		myJSONfunctions.execute(
				"https://api.chatapp.example/filter_allanix_users",
				nameValuePairs, null, filterAllanixUsersHandler);
	}

	public void mergeContactsLists() {

		// Called by both sources, and whichever finishes second does the work. Example: the
		// friends reply comes first and sets its flag, so nothing happens; the loader then sets
		// its flag, and this call runs the merge.
		if (mAllanixContactsListReady && mFacebookContactsListReady) {

			// Remove duplicates Allanix users
			mContactsHashSet.clear();
			mContactsList.clear();
			// Allanix entries go in first. On a duplicate, judged by Contact's equals/hashCode,
			// the first entry kept wins, so a Facebook entry never replaces a Allanix one.
			for (HashMap<String, String> allanixContact : mAllanixContactsList) {
				if (mContactsHashSet.add(new Contact(allanixContact))) {
					mContactsList.add(allanixContact);
				}
			}

			// Remove duplicates and users who are Allanix Contacts
			for (HashMap<String, String> facebookContact : mFacebookContactsList) {
				if (mContactsHashSet.add(new Contact(facebookContact))) {
					mContactsList.add(facebookContact);
				}
			}

			// Sort list
			if (mContactsList.size() > 1) {
				Collections.sort(mContactsList, mComparator);
			}

			getContactsList();

		}

	}

	/**
	 * Binds mContactsList to a fresh ContactsSimpleAdapter, which starts unfiltered, so filter
	 * text applied to the previous adapter does not carry over. The click and refresh listeners
	 * are set again on every call.
	 */
	public void getContactsList() {

		if (null != mDialog) {
			mDialog.dismiss();
		}

		// The from and to arrays are empty because the adapter's own getView does all the binding.
		mAdapter = new ContactsSimpleAdapter(
				mActivity,
				mContactsList,
				R.layout.contact_row,
				new String[] {}, new int[] {}, mFragment);

		mContactsListView = (PullToRefreshListView) mView
				.findViewById(R.id.contactsMainList);
		mContactsListView.setAdapter(mAdapter);
		// The empty view shows whenever the adapter reports no rows, including when a filter
		// matches nothing.
		mContactsListView.setEmptyView(mView
				.findViewById(R.id.contactsListEmpty));

		mContactsListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						@SuppressWarnings("unchecked")
						HashMap<String, String> contactMap = (HashMap<String, String>) mContactsListView
								.getRefreshableView().getItemAtPosition(position);

						// Get contact's data
						String fbUserId = contactMap.get("fb_id");
						// The upper-cased name is what gets stored and passed to ChatActivity.
						String fbUserName = contactMap.get("fb_name").toUpperCase(Locale.getDefault());

						// A map holds _id only if it came from the loader or was matched by
						// filterAllanixUsersHandler, so this branch opens an app chat.
						if (contactMap.containsKey("_id")) {
							String chatUserId = contactMap.get("_id");

							// An empty _id does nothing: no row is stored and no chat opens.
							if (!chatUserId.equals("")) {
								// These values carry no contact column.
								ContentValues values = new ContentValues();
								values.put("_id", chatUserId);
								values.put("fb_id", fbUserId);
								values.put("fb_name", fbUserName);
								values.put("chat_on", CommonUtilities.ALLANIX);
								mActivity.getContentResolver().insert(
										AllanixContentProvider.USERS_CONTENT_URI, values);

								// Launch Chat activity
								Intent intentChatActivity = new Intent(mActivity, ChatActivity.class);

								Bundle b = new Bundle();
								b.putString("conversation_id", chatUserId);
								b.putString("_id", chatUserId);
								b.putString("fb_id", fbUserId);
								b.putString("fb_name", fbUserName);
								b.putInt("chat_on", CommonUtilities.ALLANIX);

								intentChatActivity.putExtras(b);
								startActivity(intentChatActivity);
							}
						} else {
							// For a plain Facebook friend, the _id of any users row with the same
							// fb_id is reused. Otherwise an id is made from the friend id; for
							// example, fb_id 12345 gives FACEBOOK_12345.
							String chatUserId;
							/* Chat activity contact is not in DB yet
							Check DB */
							String[] projection = { "_id" };
							String selection = "fb_id = ?";
							String[] selectionArgs = { fbUserId };
							Cursor cursor = mActivity.getContentResolver().query(
									AllanixContentProvider.USERS_CONTENT_URI, projection, selection, selectionArgs,
									null);
							if (cursor.moveToFirst()) {
								// Contact is already in db
								chatUserId = cursor.getString(cursor.getColumnIndex("_id"));
							} else {
								// Contact is not in db yet
								chatUserId = "FACEBOOK_" + fbUserId;
								ContentValues values = new ContentValues();
								values.put("_id", chatUserId);
								values.put("fb_id", fbUserId);
								values.put("fb_name", fbUserName);
								values.put("chat_on", CommonUtilities.FACEBOOK);
								mActivity.getContentResolver().insert(
										AllanixContentProvider.USERS_CONTENT_URI, values);
							}
							// Closed in both cases, after its _id has been read.
							cursor.close();

							// Launch Chat activity
							Intent intentChatActivity = new Intent(mActivity, ChatActivity.class);

							Bundle b = new Bundle();
							b.putString("conversation_id", chatUserId);
							b.putString("_id", chatUserId);
							b.putString("fb_id", fbUserId);
							b.putString("fb_name", fbUserName);
							// chat_on is FACEBOOK even when the query above found an existing row.
							b.putInt("chat_on", CommonUtilities.FACEBOOK);

							intentChatActivity.putExtras(b);
							startActivity(intentChatActivity);
						}

					}

				});

		mContactsListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// refreshContactsList shows the progress dialog and starts both fetches,
						// while GetDataTask only ends the pull indicator.
						refreshContactsList();
						new GetDataTask().execute();
					}

				});

	}

	/**
	 * Static, so callers need no fragment instance. It does nothing until a merged list has
	 * produced an adapter.
	 */
	public static void filterContactsList(String filterText) {

		if (null != mAdapter) {
			mAdapter.getFilter().filter(filterText);
		}

	}

	private void refreshContactsList() {

		// Reset before the fetches start. With no open session, getFriends sets
		// mFacebookContactsListReady synchronously, so resetting after that call would leave the
		// flag false and no merge would ever run.
		mAllanixContactsListReady = false;
		mFacebookContactsListReady = false;

		getContacts();
		getFriends();

		// Touching outside does not close it; it stays until getContactsList or onDestroy
		// dismisses it.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getString(R.string.refreshing_contacts));
		mDialog.show();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows stored with contact = 1 are loaded, and the null projection returns every
		// column.
		String selection = "contact = ?";
		String[] selectionArgs = { "1" };
		CursorLoader cursorLoader = new CursorLoader(
				mActivity,
				AllanixContentProvider.USERS_CONTENT_URI,
				null,
				selection,
				selectionArgs,
				null
		);
		return cursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor leaves mAllanixContactsList as it was. It still counts as ready.
		if (cursor.moveToFirst() && !mIsStop) {
			// Each row becomes a map with _id, so every loaded contact is shown with the app
			// badge.
			mAllanixContactsList.clear();
			do {
				HashMap<String, String> contactMap = new HashMap<String, String>();
				contactMap.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
				contactMap.put("fb_id", cursor.getString(cursor.getColumnIndex("fb_id")));
				contactMap.put("fb_name", cursor.getString(cursor.getColumnIndex("fb_name")));

				mAllanixContactsList.add(contactMap);
			} while (cursor.moveToNext());
		}
		// Set even while stopped, so a merge can still run using the previous list.
		mAllanixContactsListReady = true;
		mergeContactsLists();

	}

	/**
	 * There is nothing to release here, because the cursor's values were copied into maps.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Does no background work. onPostExecute runs on the UI thread straight after and ends the
	 * pull-to-refresh indicator, while the progress dialog stays up until the merge.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {

			// Call onRefreshComplete when the list has been refreshed.
			mContactsListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the loader call so the results it delivers are read.
		mIsStop = false;
		if (mIsFirstTime) {
			getLoaderManager().initLoader(USERS_LOADER_ID, null, this);
		} else {
			// restartLoader forces a fresh query, so returning to the fragment re-reads the
			// provider and, if friends are ready, merges again.
			getLoaderManager().restartLoader(USERS_LOADER_ID, null, this);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mIsFirstTime = false;
		mIsVisibleToUser = false;
		mIsStop = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsDestroy = true;
		// Cancel all callbacks
		filterAllanixUsersHandler.removeCallbacksAndMessages(null);
		if (mFriendsRequestAsyncTask != null) {
			// Cancelling makes the friends callback return at its isCancelled check.
			mFriendsRequestAsyncTask.cancel(true);
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

}
