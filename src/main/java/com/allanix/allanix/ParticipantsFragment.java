/*
 * Builds a selectable list of chat participants from two sources: rows in the users content
 * provider marked as contacts, and the Graph friends of the open Facebook session that the server
 * confirms as Allanix users. Each source sets its own ready flag, and mergeContactsLists runs only
 * once both are set; it drops duplicates through Contact objects and sorts by name.
 * getContactsList then builds the adapter, re-checks the entries already in
 * Allanix.PARTICIPANTS_LIST, and wires list taps to an action mode. Closing that mode publishes
 * the chosen maps and detaches the fragment. Pull-to-refresh clears both flags and fetches both
 * sources again behind a progress dialog.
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

/**
 * Lets the user pick group chat participants from Allanix contacts and from Facebook friends who
 * use Allanix. Both sources load asynchronously and are merged once each has reported.
 */
public class ParticipantsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    public static final String BROADCAST = "com.allanix.allanix.android.action.broadcast";

	/**
	 * One id serves both initLoader and restartLoader in onResume, so later resumes restart the
	 * same users loader instead of adding a second one.
	 */
	private static final int USERS_LOADER_ID = 0x00;

    private static final String TAG = "ParticipantsFragment";

    private GroupChatCreationActivity mActivity;
    private View mView;
    private Fragment mFragment;

    private String mMyUserId;
    private String mAccessToken;

    /**
     * Static so the static filterContactsList can reach it. It holds the adapter built by the most
     * recent merge and stays null until the first merge.
     */
    private static ParticipantsSimpleAdapter mParticipantsSimpleAdapter;
    private ProgressDialog mDialog;
    private PullToRefreshListView mContactsListView;

    /**
     * mIsFirstTime picks initLoader or restartLoader. mIsStop keeps loader results out of the
     * Allanix list after onStop. mIsDestroy makes filterAllanixUsersHandler drop replies that
     * arrive after onDestroy.
     */
    private boolean mIsFirstTime = true;
    private boolean mIsVisibleToUser;
    private boolean mIsStop = false;
    private boolean mIsDestroy = false;

    /**
     * Filled only during a merge, to detect maps that Contact counts as the same person.
     */
    private Set<Contact> mContactsHashSet = new HashSet<Contact>();
    /**
     * Backing list of the adapter. The adapter's selected ids are positions in this list, which is
     * why each merge rebuilds the adapter as well.
     */
    private ArrayList<HashMap<String, String>> mContactsList = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> mAllanixContactsList = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> mFacebookContactsList = new ArrayList<HashMap<String, String>>();

    /**
     * Set by onLoadFinished and by the Facebook path. Whichever source reports second triggers the
     * merge.
     */
    private boolean mAllanixContactsListReady = false;
    private boolean mFacebookContactsListReady = false;

    /**
     * Read inside the friends callback to skip its work when the request has been cancelled.
     */
    RequestAsyncTask mFriendsRequestAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept so getContactsList can hand this fragment to the adapter.
        mFragment = this;
        mActivity = (GroupChatCreationActivity) getActivity();
        mMyUserId = Allanix.getMyUserId();
        mAccessToken = Allanix.getAccessToken();

        // The merge also needs the loader result, which only arrives after onResume, so mView from
        // onCreateView exists by the time getContactsList reads it.
        getFriends();

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // A retained instance is attached again to each re-created activity.
        mActivity = (GroupChatCreationActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retaining the instance keeps the lists and ready flags across activity re-creation, and
        // onCreate is not run again, so friends are not fetched twice.
        setRetainInstance(true);
        mView = inflater.inflate(R.layout.contacts_list, container, false);
        return mView;
    }

    private void getFriends()
    {

        Session session = Session.getActiveSession();

        // A missing or closed session skips the Graph request altogether.
        if (session != null && session.getState().isOpened())
        {
            Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
            {

                @Override
                public void onCompleted(List<GraphUser> users, Response response)
                {

                    if (!mFriendsRequestAsyncTask.isCancelled())
                    {
                        mFacebookContactsList.clear();
                        HashMap<String, String> facebookContactMap;
                        JSONArray facebookFriendsArray = new JSONArray();

                        // With a null user list the filter request is never sent; the Facebook
                        // side is ready with no friends, so the merge still runs.
                        if (users != null)
                        {

                            // Each friend becomes a map holding only fb_id and fb_name. The "_id"
                            // key is added later, and only for friends the server matches.
                            for (int i = 0; i < users.size(); i++)
                            {
                                facebookContactMap = new HashMap<String, String>();
                                GraphUser user = users.get(i);
                                facebookContactMap.put("fb_id", user.getId());
                                facebookContactMap.put("fb_name", user.getName());
                                // The ids are also gathered into a JSON array. For friends "10"
                                // and "20", fbFriendsList becomes ["10","20"].
                                facebookFriendsArray.put(user.getId());

                                mFacebookContactsList.add(facebookContactMap);
                            }

                            String fbFriendsList = facebookFriendsArray.toString();

                            // The ready flag is not set here. filterAllanixUsersHandler sets it
                            // when the server replies.
                            filterAllanixUsers(fbFriendsList);
                        }
                        else
                        {
                            mFacebookContactsListReady = true;
                            mergeContactsLists();
                        }

                    }

                }

            });
            Bundle params = new Bundle();
            // Only id and name are requested, since those are the only fields copied into the
            // maps.
            params.putString("fields", "id, name");
            friendsRequest.setParameters(params);
            mFriendsRequestAsyncTask = friendsRequest.executeAsync();
        }
        else
        {
            // Without a session the list is built from the Allanix contacts alone.
            mFacebookContactsListReady = true;
        }

    }

    /**
     * Fetches the user's Allanix contacts and stores them in the content provider through
     * getContactsHandler.
     */
    public void getContacts()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        // Concatenating with "" sends the text "null" when the token or user id is null, rather
        // than a null value.
        params.add(new BasicNameValuePair("access_token", "" + mAccessToken));
        params.add(new BasicNameValuePair("user_id", "" + mMyUserId));

        JSONfunctions jsonFunctions = new JSONfunctions();
        // The server reply reaches getContactsHandler, which stores the rows. onLoadFinished then
        // sees them through the loader, not through this method.
        jsonFunctions.execute("https://api.service.example/get_contacts", params, null, getContactsHandler);
    }

    final Handler getContactsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            try{

                // msg.obj is read as JSON array text. A missing id, fb_id or fb_name throws inside
                // the loop, so later elements are skipped, while rows already inserted stay.
                JSONArray contactsArray = new JSONArray(msg.obj.toString());

                for(int i = 0; i < contactsArray.length(); i++){

                    JSONObject contact = contactsArray.getJSONObject(i);

                    String userId = contact.getString("id");
                    String facebookId = contact.getString("fb_id");
                    String facebookName = contact.getString("fb_name");

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_id", userId);
                    contentValues.put("fb_id", facebookId);
                    contentValues.put("fb_name", facebookName);
                    // contact = 1 is what the loader's selection in onCreateLoader matches, so
                    // only these rows reach the Allanix list.
                    contentValues.put("contact", 1);
                    contentValues.put("chat_on", CommonUtilities.ALLANIX);
                    
                    mActivity.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, contentValues);

                }

            } catch(JSONException e){
                e.printStackTrace();
            }
            // Reloads the users loader even when nothing was stored, so a refresh always ends.
            mActivity.getContentResolver().notifyChange(AllanixContentProvider.USERS_CONTENT_URI, null);
        }
    };

    /**
     * Sends the Facebook friend ids to the server, which returns the ones that belong to Allanix
     * users.
     */
    private void filterAllanixUsers(String fbFriendsList)
    {
        // Sent without the "" prefix used in getContacts, so these values go out as they are.
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);

        params.add(new BasicNameValuePair("access_token", mAccessToken));
        params.add(new BasicNameValuePair("user_id", mMyUserId));
        params.add(new BasicNameValuePair("with_id", "true"));
        params.add(new BasicNameValuePair("fbids", fbFriendsList));

        JSONfunctions jsonFunctions = new JSONfunctions();
        jsonFunctions.execute("https://api.service.example/filter_allanix_users", params, null, filterAllanixUsersHandler);
    }

    final Handler filterAllanixUsersHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            if (!mIsDestroy)
            {
                try
                {

                    // Each element of the reply pairs a Facebook id ("fbuser") with an Allanix id
                    // ("_id").
                    JSONArray facebookContactsArray = new JSONArray(msg.obj.toString());

                    for (int i = 0; i < facebookContactsArray.length(); i++)
                    {
                        JSONObject contact = facebookContactsArray.getJSONObject(i);
                        String fbId = contact.getString("fbuser");
                        String userId = contact.getString("_id");

                        // Every entry with the matching fb_id gets the Allanix id, not just the
                        // first.
                        for (HashMap<String, String> contactMap : mFacebookContactsList)
                        {
                            // Every map here came from the friends callback, so "fb_id" is always
                            // present.
                            if (contactMap.get("fb_id").equals(fbId))
                            {
                                contactMap.put("_id", userId);
                            }
                        }

                    }

                    // Friends the server did not match have no "_id"; removing them leaves only
                    // Facebook friends who are Allanix users.
                    Iterator<HashMap<String, String>> iterator = mFacebookContactsList.iterator();
                    while (iterator.hasNext())
                    {
                        HashMap<String, String> contactMap = iterator.next();

                        if (!contactMap.containsKey("_id"))
                        {
                            iterator.remove();
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Unmatched friends have no Allanix id and must not be offered.
                    mFacebookContactsList.clear();
                }

                // The flag is set even after a JSON error, so the merge still runs, without the
                // Facebook friends.
                mFacebookContactsListReady = true;

                mergeContactsLists();

            }

        }

    };

    public void mergeContactsLists()
    {

        // Runs only when both flags are set. Otherwise it returns silently and waits for the other
        // source to call it.
        if(mAllanixContactsListReady && mFacebookContactsListReady){

            // Both collections are cleared so repeated merges rebuild from scratch instead of
            // piling up entries from earlier merges.
            mContactsHashSet.clear();
            mContactsList.clear();

            Iterator<HashMap<String, String>> iterator = mAllanixContactsList.iterator();

            while(iterator.hasNext()){
                HashMap<String, String> contactMap = iterator.next();
                // Allanix contacts are added before Facebook ones, so when Contact counts two
                // maps as the same contact, the map from the local database is the one kept.
                if(mContactsHashSet.add(new Contact(contactMap))){
                    mContactsList.add(contactMap);
                }
            }

            iterator = mFacebookContactsList.iterator();

            while(iterator.hasNext()){
                HashMap<String, String> contactMap = iterator.next();
                if(mContactsHashSet.add(new Contact(contactMap))){
                    mContactsList.add(contactMap);
                }
            }

            // Sorting is skipped for lists with zero or one entry.
            if(mContactsList.size() > 1){
                Collections.sort(mContactsList, mComparator);
            }

            getContactsList();

        }

    }

    /**
     * Orders maps by fb_name, ignoring case, so "alice" comes before "Bob". A missing name throws,
     * which is caught, and the pair then counts as equal.
     */
    private Comparator<HashMap<String, String>> mComparator = new Comparator<HashMap<String, String>>(){

        @Override
        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs){
            int result;
            try{
                result = lhs.get("fb_name").compareToIgnoreCase(rhs.get("fb_name"));
            } catch (Exception e){
                result = 0;
                e.printStackTrace();
            }
            return result;
        }
    };

    public void getContactsList()
    {

        // Closes the dialog opened by refreshContactsList, since reaching here means both sources
        // have reported.
        if (mDialog != null)
        {
            mDialog.dismiss();
        }

        // indexOf uses HashMap equality, so a stored participant matches an entry with the same
        // keys and values. If it equals the third sorted entry, position 2 is checked.
        Iterator<HashMap<String, String>> participantsIterator = Allanix.PARTICIPANTS_LIST.iterator();
        SparseBooleanArray selectedParticipantsIds = new SparseBooleanArray();

        while (participantsIterator.hasNext())
        {
            HashMap<String, String> participantMap = participantsIterator.next();
            int position = mContactsList.indexOf(participantMap);
            if (position != -1)
            {
                selectedParticipantsIds.put(position, true);
            }
        }

        // A new adapter is created on every merge, so the selected positions always refer to the
        // freshly sorted mContactsList.
        mParticipantsSimpleAdapter = new ParticipantsSimpleAdapter(mActivity, mContactsList, selectedParticipantsIds,
                R.layout.contact_row, new String[]{}, new int[]{}, mFragment);
        // The list view is looked up in mView each time, so this method needs onCreateView to have
        // run first.
        mContactsListView = (PullToRefreshListView) mView.findViewById(R.id.contactsMainList);
        mContactsListView.setAdapter(mParticipantsSimpleAdapter);
        mContactsListView.setEmptyView(mView.findViewById(R.id.contactsListEmpty));

        mContactsListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {

                // The pull-to-refresh header occupies the first list position
                onListItemSelect(position - 1);

            }

        });

        mContactsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {

                // Starts both fetches and the progress dialog. The list is rebuilt later, when the
                // merge completes.
                refreshContactsList();

                // This task does no work. It only ends the pull-to-refresh animation at once,
                // while the dialog covers the wait for the data.
                new GetDataTask().execute();
            }
        });
    }

    /**
     * Toggles one row, then opens the action mode on the first check or finishes it when nothing
     * is left checked. Finishing runs onDestroyActionMode, which publishes the selection and
     * detaches the fragment; unchecking the last row publishes an empty list.
     */
    private void onListItemSelect(int position)
    {
        mParticipantsSimpleAdapter.toggleSelection(position);
        boolean hasCheckedItems = mParticipantsSimpleAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = getSherlockActivity()
                    .startActionMode(mActionModeCallback);
        else if (!hasCheckedItems && mActionMode != null)
            // no selected item, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)
        {
            int selected = mParticipantsSimpleAdapter.getSelectedCount();

            // The title is the count plus a singular or plural label, so three checks give "3 "
            // followed by the many_selected string.
            if (selected == 1)
            {
                mActionMode.setTitle(new StringBuilder(
                        String.valueOf(selected)).append(" ")
                        .append(getString(R.string.one_selected)).toString());
            }
            else
            {
                mActionMode.setTitle(new StringBuilder(
                        String.valueOf(selected)).append(" ")
                        .append(getString(R.string.many_selected)).toString());
            }

        }

    }

    /**
     * Applies the text through the adapter's Filter. It does nothing before the first merge has
     * built an adapter.
     */
    public static void filterContactsList(String filter)
    {
        if (mParticipantsSimpleAdapter != null)
        {
            mParticipantsSimpleAdapter.getFilter().filter(filter);
        }
    }

    /**
     * Non-null only while the selection mode is open. onListItemSelect uses that to decide whether
     * to start or finish it.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Returning true lets the mode start. onPrepareActionMode returns false because it
            // changes nothing.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {

            // No menu item is handled, so every click falls through and returns false.
            switch (item.getItemId())
            {
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Collects the maps at every checked position. Positions whose value is false are
            // skipped.
            ArrayList<HashMap<String, String>> selectedParticipantsList = new ArrayList<HashMap<String, String>>();
            SparseBooleanArray selected = mParticipantsSimpleAdapter
                    .getSelectedIds();

            for (int i = 0; i < selected.size(); i++)
            {

                if (selected.valueAt(i))
                {

                    HashMap<String, String> selectedItem = mContactsList.get(selected.keyAt(i));
                    selectedParticipantsList.add(selectedItem);

                }

            }

            // The adapter's checks are cleared and mActionMode is reset, so the next tap starts a
            // new mode.
            mParticipantsSimpleAdapter.removeSelection();
            mActionMode = null;

            FragmentTransaction transaction = getSherlockActivity()
                    .getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up_from_bottom,
                    R.anim.slide_up_from_top);
            // The fragment is detached before the selection is published to
            // Allanix.PARTICIPANTS_LIST and the activity.
            transaction.detach(ParticipantsFragment.this).commit();

            // getContactsList reads this static list on the next build to restore the checks.
            Allanix.PARTICIPANTS_LIST = selectedParticipantsList;

            mActivity.setParticipantsList(selectedParticipantsList);

        }
    };

    private void refreshContactsList()
    {
        // Both flags are cleared before fetching, so the merge waits for fresh results from both
        // sources.
        mAllanixContactsListReady = false;
        mFacebookContactsListReady = false;

        getContacts();
        // With no open session, getFriends marks Facebook ready at once, and the merge reuses the
        // earlier mFacebookContactsList.
        getFriends();

        // The dialog can't be cancelled by tapping outside. It is dismissed by getContactsList
        // after the merge, or by onDestroy.
        mDialog = new ProgressDialog(mActivity);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.refreshing_contacts));
        mDialog.show();
    }

    private class GetDataTask extends AsyncTask<Void, Void, String[]>
    {

        @Override
        protected void onPostExecute(String[] result)
        {

            // Call onRefreshComplete when the list has been refreshed.
            mContactsListView.onRefreshComplete();

            super.onPostExecute(result);
        }

        @Override
        protected String[] doInBackground(Void... params)
        {
            // Returns at once, so onPostExecute runs almost immediately.
            return null;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader = null;

        String selection = "contact = ?";
        String[] selectionArgs = new String[] {"1"};

        // A null projection loads every column and a null sort order leaves rows unsorted;
        // mergeContactsLists sorts the combined list by name.
        cursorLoader = new CursorLoader(mActivity, AllanixContentProvider.USERS_CONTENT_URI, null,
                selection, selectionArgs, null);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {

        // An empty cursor keeps the previous Allanix list but still marks it ready, so the merge
        // can proceed.
        if (data.moveToFirst() && !mIsStop)
        {

            // The list is cleared only when the cursor has rows, so an empty result keeps the
            // previous Allanix entries.
            mAllanixContactsList.clear();
            HashMap<String, String> contactMap;

            do
            {

                contactMap = new HashMap<String, String>();
                contactMap.put("_id", data.getString(data.getColumnIndex("_id")));
                contactMap.put("fb_id", data.getString(data.getColumnIndex("fb_id")));
                contactMap.put("fb_name", data.getString(data.getColumnIndex("fb_name")));
                mAllanixContactsList.add(contactMap);

            } while (data.moveToNext());

        }

        // Set even while stopped, so a merge that is waiting on this source still proceeds.
        mAllanixContactsListReady = true;

        mergeContactsLists();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        mIsStop = false;

        // The first resume creates the loader. Later resumes restart it so the query runs again
        // after onStop.
        if (mIsFirstTime)
        {
            getLoaderManager().initLoader(USERS_LOADER_ID, null, this);
        }
        else
        {
            getLoaderManager().restartLoader(USERS_LOADER_ID, null, this);
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing this makes the next onResume restart the loader instead of initialising it.
        mIsFirstTime = false;
        mIsVisibleToUser = false;

        // Blocks onLoadFinished from replacing the Allanix list until onResume clears it.
        mIsStop = true;

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // filterAllanixUsersHandler checks this flag and drops replies that arrive after
        // destruction.
        mIsDestroy = true;

        if (mDialog != null)
        {
            mDialog.dismiss();
        }

    }

}
