/*
 * Builds the list of people who can be added to a group chat by merging two sources and lets the
 * user pick from it. App contacts come from the server into the users content provider and reach
 * this fragment through a CursorLoader. Facebook friends come from a Graph request and are
 * narrowed by a server call to those who have an app user id. Each source sets its own ready flag,
 * and mergeContactsLists waits for both before it removes duplicates, sorts the list and rebuilds
 * the adapter. Closing the action mode writes the chosen participants back to
 * Allanix.PARTICIPANTS_LIST and the activity.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantsInfoAddFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = ParticipantsInfoAddFragment.class.getSimpleName();
	public final static String BROADCAST = "com.allanix.allanix.android.action.broadcast";
	
	private static final int USERS_LOADER_ID = 0;
	
	// Whether the loader has to be initialized or restarted on resume.
	private boolean mIsFirstTime = true;
	/**
	 * Set in onStop and cleared in onResume; while set, onLoadFinished keeps the previous app
	 * contacts instead of reading the cursor.
	 */
	private boolean mIsStop = false;
	/**
	 * Checked only by filterAllanixUsersHandler, so a filter reply that arrives after onDestroy is
	 * dropped.
	 */
	private boolean mIsDestroy = false;
	
	// User identification
	private String mMyUserId;
	private String mAccessToken;
	
	private Fragment mFragment;
	private boolean mIsVisibleToUser;
	private ActionMode mActionMode;
	private ProgressDialog mDialog;

	

	// Request AsyncTasks used to schedule a request that retrieves the user's friends.
	RequestAsyncTask mFriendsRequestAsyncTask;

	// List and Adapter used to display contacts.
	private PullToRefreshListView mContactsListView;
	/**
	 * Static so the static filterContactsList can reach it without an instance; each call to
	 * getContactsList replaces it.
	 */
	private static ParticipantsInfoAddSimpleAdapter mParticipantsInfoAddSimpleAdapter;

	// Set and list to store current contacts list.
	private Set<Contact> mContactsHashSet = new HashSet<Contact>();
	/**
	 * Merged, de-duplicated and sorted contacts; positions in this list are the keys of the
	 * adapter's selection array.
	 */
	private ArrayList<HashMap<String, String>> mContactsList = new ArrayList<HashMap<String, String>>();
	
	private ArrayList<HashMap<String, String>> mAllanixContactsList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mFacebookContactsList = new ArrayList<HashMap<String, String>>();
	/**
	 * The two ready flags gate mergeContactsLists; each source sets its own flag, and
	 * refreshContactsList clears both.
	 */
	private boolean mAllanixContactsListReady = false;
	private boolean mFacebookContactsListReady = false;
	/**
	 * Stores each user from the server's contacts reply as a provider row, which the users loader
	 * then reads back.
	 */
	final Handler getContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				JSONArray jsonArray;
				try {
					// If the reply does not parse, the stack trace is printed and the rows parsed
					// before the error stay inserted.
					jsonArray = new JSONArray(msg.obj.toString());
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject user = jsonArray.getJSONObject(i);
						String userId = user.getString("id");
						String fbId = user.getString("fb_id");
						String fbName = user.getString("fb_name");
						
						ContentValues values = new ContentValues();
						values.put("_id", userId);
						values.put("fb_id", fbId);
						values.put("fb_name", fbName);
						// The contact flag of 1 is what the loader's selection in onCreateLoader
						// matches.
						values.put("contact", 1);
						values.put("chat_on", CommonUtilities.ALLANIX);
						mActivity.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
				// Reloads the users loader even when nothing was stored, so a refresh always ends.
				mActivity.getContentResolver().notifyChange(AllanixContentProvider.USERS_CONTENT_URI, null);
		}
	};

	/**
	 * Receives the server's list of Facebook ids that have an app user and keeps only those
	 * friends, each tagged with its user id.
	 */
	final Handler filterAllanixUsersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!mIsDestroy){
				// Facebook Contacts List
				// Add the user id to the Facebook contacts that use the app and drop the others.
				JSONArray jsonArray;
				try {

					// Each reply element pairs a Facebook id under "fbuser" with a user id under
					// "_id"; every friend whose fb_id matches gets that "_id".
					jsonArray = new JSONArray(msg.obj.toString());
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject facebookContact = jsonArray.getJSONObject(i);
						String fbId = facebookContact.getString("fbuser");
						String userId = facebookContact.getString("_id");
						for(HashMap<String, String> contact: mFacebookContactsList){
							if(contact.get("fb_id").equals(fbId)){
								contact.put("_id", userId);
							}
						}
					}
					// The iterator's remove is used because removing from the list inside a
					// for-each loop would throw a ConcurrentModificationException.
					for (Iterator<HashMap<String, String>> iter = mFacebookContactsList.iterator(); iter.hasNext(); ) {	
						HashMap<String, String> contact = iter.next();	
						if(!contact.containsKey("_id")){
							iter.remove();
						}
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
					// Unmatched friends have no user id and must not be offered.
					mFacebookContactsList.clear();
				}
				// Set on both success and parse failure, so the merge can still run with the app
				// contacts alone.
				mFacebookContactsListReady = true;
				mergeContactsLists();
			}
		}
	};

	private GroupChatEditActivity mActivity;
	private View mView;

	// Comparator to sort contact list.
	private Comparator<HashMap<String, String>> mComparator = new Comparator<HashMap<String, String>>() {
		@Override 
		public int compare(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2) {
			int result;
			try{
				result = hashMap1.get("fb_name").compareToIgnoreCase(hashMap2.get("fb_name"));
			}
			catch (Exception e){
				result = 0;
				e.printStackTrace();
			}
			return result;
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragment = this;
		mActivity = (GroupChatEditActivity) getActivity();
		mMyUserId = Allanix.getMyUserId();
		mAccessToken = Allanix.getAccessToken();
		// Only the Facebook side starts here; the app side starts when onResume initializes the
		// users loader.
		getFriends();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A retained instance is attached again to each re-created activity.
		mActivity = (GroupChatEditActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this instance and its lists across configuration changes; onAttach then points
		// mActivity at the new activity.
		setRetainInstance(true);
		mView = inflater.inflate(R.layout.contacts_list, container, false);
		return mView;
	}

	private void getFriends() {
		Session activeSession = Session.getActiveSession();

		// Without an open Facebook session no request is made, and the list is built from the app
		// contacts alone.
		if (activeSession != null && activeSession.getState().isOpened()) {
			// The callback runs on the main thread, so it can touch the lists and call
			// mergeContactsLists directly.
			Request friendsRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					// Ignore the result if the request was cancelled.
					if (!mFriendsRequestAsyncTask.isCancelled()) {
							mFacebookContactsList.clear();
							JSONArray jsonArray = new JSONArray();
							// A null user list skips the server filter call; the Facebook side is
							// then ready with no friends.
							if(users != null) {
								for (int i = 0; i < users.size(); i++) {
									HashMap<String, String> facebookContactMap = new HashMap<String, String>();
									GraphUser user = users.get(i);
									facebookContactMap.put("fb_id", user.getId());
									facebookContactMap.put("fb_name", user.getName());
	
									jsonArray.put(user.getId());
	
									// Add a contact.
									mFacebookContactsList.add(facebookContactMap);
								}
	
								// The id array is sent as JSON text, and the Facebook side is
								// marked ready only when the filter reply is handled.
								filterAllanixUsers(jsonArray.toString());
							} else {
								mFacebookContactsListReady = true;
								mergeContactsLists();
							}
					}
				}
			});

			Bundle params = new Bundle();
			params.putString("fields", "id, name");
			friendsRequest.setParameters(params);

			// Kept so the callback can check isCancelled.
			mFriendsRequestAsyncTask = friendsRequest.executeAsync();
		} else {
			mFacebookContactsListReady = true;
		}
	}

	/**
	 * Asks the server for the user's contacts; the reply goes to getContactsHandler, which
	 * refreshes the provider and so the loader.
	 */
	public void getContacts(){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("access_token", ""  + mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""  + mMyUserId));
		JSONfunctions jsonFunctions = new JSONfunctions();
		jsonFunctions.execute("https://api.app-server.example/get_contacts", nameValuePairs, null, getContactsHandler);
	}
	
	/**
	 * Sends the friends' Facebook ids to the server with with_id set; the reply is handled by
	 * filterAllanixUsersHandler.
	 */
	private void filterAllanixUsers(String facebookUsersList){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", mMyUserId));
		nameValuePairs.add(new BasicNameValuePair("with_id", "true"));
		nameValuePairs.add(new BasicNameValuePair("fbids", facebookUsersList));
		JSONfunctions jsonFunctions = new JSONfunctions();
		jsonFunctions.execute("https://api.app-server.example/filter_allanix_users", nameValuePairs, null, filterAllanixUsersHandler);
	}

	public void mergeContactsLists(){
		// Does nothing until both sources are ready, so the later of the two callbacks performs
		// the merge.
		if(mAllanixContactsListReady && mFacebookContactsListReady){
			mContactsHashSet.clear();
			mContactsList.clear();

			for(HashMap<String, String> allanixContact: mAllanixContactsList){
				// App contacts are added first, so when Contact counts a Facebook entry as equal
				// to one already in the set, the app entry is kept and the Facebook one is
				// skipped.
				if(mContactsHashSet.add(new Contact(allanixContact))){
					mContactsList.add(allanixContact);
				}
			}
			
			for(HashMap<String, String> facebookContact: mFacebookContactsList){
				if(mContactsHashSet.add(new Contact(facebookContact))){
					mContactsList.add(facebookContact);
				}
			}

			// Lists of zero or one element are already in order.
			if(mContactsList.size() > 1){
				Collections.sort(mContactsList, mComparator);
			}
			getContactsList();
		}
	}
	
	public void getContactsList() {
		// Create the contacts listview.
		if(mDialog != null){
			mDialog.dismiss();
		}
		
		// Marks already chosen participants by their position in the merged list; indexOf relies
		// on HashMap equality, so a participant matches only a contact map holding exactly the
		// same keys and values.
		Iterator<HashMap<String, String>> iter = Allanix.PARTICIPANTS_LIST.iterator();
		SparseBooleanArray selectedParticipantsIds = new SparseBooleanArray();
		while (iter.hasNext() ) {    
			HashMap<String, String> participant = iter.next(); 
			int index = mContactsList.indexOf(participant);
			if (index != -1) {
				selectedParticipantsIds.put(index,true);
			}
		}

		// Empty from and to arrays leave row binding to the adapter's own getView.
		mParticipantsInfoAddSimpleAdapter = new ParticipantsInfoAddSimpleAdapter(
				mActivity, mContactsList, selectedParticipantsIds, R.layout.contact_row, new String[] {}, new int[] {}, mFragment);
		mContactsListView = (PullToRefreshListView) mView.findViewById(R.id.contactsMainList);
		mContactsListView.setAdapter(mParticipantsInfoAddSimpleAdapter);
		mContactsListView.setEmptyView(mView.findViewById(R.id.contactsListEmpty));
		mContactsListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh header takes the first position.
				onListItemSelect(position - 1);
			}
		});
		mContactsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshContactsList();
				// GetDataTask does no background work, so the pull indicator closes right after
				// the refresh starts while the progress dialog stays until getContactsList
				// dismisses it.
				new GetDataTask().execute();
			}
		});
	}

    /**
     * Toggles a row, then starts the action mode when a selection appears or finishes it when none
     * is left, and shows the count in its title.
     */
    private void onListItemSelect(int position) {
		mParticipantsInfoAddSimpleAdapter.toggleSelection(position);	
		boolean hasCheckedItems = mParticipantsInfoAddSimpleAdapter.getSelectedCount() > 0;

		// Participants chosen earlier stay in the selection, so the count is above zero whenever
		// there were any.
		if(hasCheckedItems && mActionMode == null)
			// there are some selected items, start the actionMode
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
		else if (!hasCheckedItems && mActionMode != null)
			// there no selected items, finish the actionMode
			mActionMode.finish();

		if(mActionMode != null) {
			int selected = mParticipantsInfoAddSimpleAdapter.getSelectedCount();
			// Exactly one chosen item uses the singular string; zero or several use the plural
			// one.
			if (selected == 1) {
				mActionMode.setTitle(String.valueOf(selected) + ' ' +  getString(R.string.one_selected));
			} else {
				mActionMode.setTitle(String.valueOf(selected) + ' ' +  getString(R.string.many_selected));
			}
		}
    }
    
    /**
     * The mode has no menu items; finishing it, by any means, is what commits the selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode mode, Menu menu) {
        	return true;
        }

        @Override
        public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode mode, MenuItem item) {
        	int id = item.getItemId();
            switch (id) {
                default:
                	return false;
            }
        }

        @Override
        public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
    		// SparseBooleanArray keys are in ascending order, so the new participant list follows
    		// the merged list's order.
    		ArrayList<HashMap<String,String>> participantsList = new ArrayList<HashMap<String,String>>();
    		SparseBooleanArray selectedParticipants = mParticipantsInfoAddSimpleAdapter.getSelectedIds();
    		
    		for(int i = 0; i < selectedParticipants.size(); i++){
    			if(selectedParticipants.valueAt(i)){
    				HashMap<String, String> participant = mContactsList.get(selectedParticipants.keyAt(i));
    				participantsList.add(participant);
    			}
    		}
			// Resets the adapter to the original participants before the fragment is detached.
			mParticipantsInfoAddSimpleAdapter.removeSelection();
    		mActionMode = null;
    		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
    		fragmentTransaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
    		fragmentTransaction.detach(ParticipantsInfoAddFragment.this).commit();
    		// Saved both globally and on the activity; the global list is what getContactsList
    		// uses to preselect rows next time.
    		Allanix.PARTICIPANTS_LIST = participantsList;
    		mActivity.setParticipantsList(participantsList);
        }
    };
	
	/**
	 * A filter request that arrives before the list is first built is ignored.
	 */
	public static void filterContactsList(String filterText) {
		if(mParticipantsInfoAddSimpleAdapter != null) {
			mParticipantsInfoAddSimpleAdapter.getFilter().filter(filterText);
		}
	}
	
	private void refreshContactsList() {
    	// Clearing both flags holds the merge back until fresh data arrives from both sources.
    	mAllanixContactsListReady = false;
    	mFacebookContactsListReady = false;
		getContacts();
		getFriends();
		// Dismissed in getContactsList once the merge completes, or in onDestroy.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getString(R.string.refreshing_contacts));
		mDialog.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only provider rows flagged as contacts are loaded.
		String selection = "contact = ?";
		String[] selectionArgs = {"1"};
		CursorLoader cursorLoader = new CursorLoader(mActivity, AllanixContentProvider.USERS_CONTENT_URI, 
				null, selection, selectionArgs, null);
        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor leaves the previous app contacts in place, yet the side is still marked
		// ready and the merge runs.
		if (cursor.moveToFirst()) {
			if(!mIsStop) {
				mAllanixContactsList.clear();
				do {
					// Allanix Contacts List
					HashMap<String, String> contactMap = new HashMap<String, String>();
					contactMap.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
					contactMap.put("fb_id", cursor.getString(cursor.getColumnIndex("fb_id")));
					contactMap.put("fb_name", cursor.getString(cursor.getColumnIndex("fb_name")));
				    mAllanixContactsList.add(contactMap);
				} while (cursor.moveToNext());
			}
		} 
		mAllanixContactsListReady = true;
		mergeContactsLists();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Do Nothing
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mIsStop = false;
		// The first resume creates the loader; later resumes restart it so the provider is queried
		// again.
		if(mIsFirstTime) {
			getLoaderManager().initLoader(USERS_LOADER_ID, null, this);
		}
		else {
			getLoaderManager().restartLoader(USERS_LOADER_ID, null, this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Makes the next onResume restart the loader instead of reusing the old one.
		mIsFirstTime = false;
		mIsVisibleToUser = false;
		mIsStop = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets filterAllanixUsersHandler ignore replies that arrive after destruction.
		mIsDestroy = true;
		if(mDialog != null){
			mDialog.dismiss();
		}
	}

	/**
	 * Exists only to finish the pull-to-refresh gesture on the main thread after an empty
	 * background step.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mContactsListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
