package com.allanix.allanix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows nearby users from the local users table, keeps Bluetooth discovery running, reports
 * discovered devices to the server, and asks to make the device discoverable while it is visible.
 */
public class NearbyFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "NearbyFragment";

	private static final int USERS_LOADER_ID = 0;

	private static final int USERS_FILTERED_LOADER_ID = 1;

	private String mMyUserId;
	private String mAccessToken;
	
	private Activity mActivity;
	
	// Service that gets the nearby users from the server
	private Intent mGetNearbyUsersServiceIntent;
	
	// Request code of the activity that lets the user allow the device to become
	// discoverable (visible to other Bluetooth devices)
	private static final int BT_REQUEST_DISCOVERABLE = 0;
	
	// Tracker for Google Analytics
	Tracker mTracker;
	Long mEventOpt = 0L;
	
	private boolean mIsFirstTime = true;
	private boolean mIsStop = false;
	boolean mReceiverIsRegistered = false;

	// To flag whether or not this fragment is visible
	private boolean mIsVisibleToUser;
	
	private boolean mIsDiscoverableRequested;

	// This view contains the PullToRefresh object, the usersList
	private View mView; 
	
	// This object allows to display the users as a list
	private PullToRefreshListView mUsersList; 
	
	// This SimpleCursorAdapter connects the user names with the list element to display them
	private static SimpleCursorAdapter mUsersSimpleCursorAdapter; 

	private BluetoothAdapter mBluetoothAdapter = null;
	
	private ArrayList<HashMap<String, String>> mNearbyDevicesList = new ArrayList<HashMap<String, String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This fragment is part of an activity
		mActivity = this.getActivity();	
		
		SharedPreferences settings = mActivity.getSharedPreferences("ALLANIX_PREFS", Activity.MODE_PRIVATE);
		mMyUserId = settings.getString("UID",  null);
		mAccessToken = settings.getString("ACCESS_TOKEN", null);
		
		mGetNearbyUsersServiceIntent = new Intent(mActivity, GetNearbyUsersService.class);
		GetNearbyUsersService.setNearbyFragment(this);
		
		// Get access to the device's Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout and store the reference in mView
		mView = inflater.inflate(R.layout.users_list, container, false);
		
		// Get the PullToRefresh list
		getUsersList();
		
		return mView;
	}

	public void getUsersList() {

		// The adapter starts with no cursor; rows appear only after a loader delivers one in
		// onLoadFinished.
		mUsersSimpleCursorAdapter = new NearbySimpleCursorAdapter(mActivity, null, this);

		mUsersList = (PullToRefreshListView) mView.findViewById(R.id.usersList);
		mUsersList.setAdapter(mUsersSimpleCursorAdapter);
		// Set the view to show when the adapter is empty
		mUsersList.setEmptyView(mView.findViewById(R.id.usersListEmpty));

		// Set the callback for a filtered query
		mUsersSimpleCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Create a bundle to pass the query parts
				final Bundle args = new Bundle();
				// Pass the lower-cased query string to the loader callback
				args.putString("constraint", constraint.toString().toLowerCase());
				// This runs on the filter's worker thread; the loader manager is used on the main thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Restart the loader with the new query
						getLoaderManager().initLoader(USERS_FILTERED_LOADER_ID, args, NearbyFragment.this);
						// initLoader alone would reuse the existing loader with its first constraint;
						// restarting forces a new query with these args. The result arrives through
						// onLoadFinished, which is why runQuery returns null.
						getLoaderManager().restartLoader(USERS_FILTERED_LOADER_ID, args, NearbyFragment.this);
					}
				});
				return null;
			}

		});

		mUsersList.getRefreshableView().setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Get the user data 
				Cursor c = mUsersSimpleCursorAdapter.getCursor();
				c.moveToPosition(position - 1); // The pull-to-refresh header shifts the positions by one

				String uid = c.getString(c.getColumnIndex("_id"));
				String fbId = c.getString(c.getColumnIndex("fb_id"));
				String fbName = c.getString(c.getColumnIndex("fb_name")).toUpperCase(Locale.getDefault());				
					
				// Get the chat_on state
				int chatOn = c.getInt(c.getColumnIndex("chat_on"));

				// Open the chat screen
				Intent intentChatActivity = new Intent(mActivity, ChatActivity.class);
				
				// The chat is keyed by the other user's id, which is passed as both
				// conversation_id and _id. The name is upper-cased, as in the row.
				Bundle args = new Bundle();
				args.putInt("notificationId", 0);
				args.putString("conversation_id", uid);
				args.putString("_id", uid);						
				args.putString("fb_id", fbId);						
				args.putString("fb_name", fbName);						
				args.putInt("chat_on", chatOn);						
				intentChatActivity.putExtras(args);
				
				startActivity(intentChatActivity);
			}
		});

		mUsersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Clear the nearby devices list
				clearNearbyDevicesList();				
				
				// Set all users to not active
				ContentValues values = new ContentValues();
				// Marks every local user inactive so the "active = ?" loader empties until fresh
				// nearby results are inserted as active again.
				values.put("active", 0);
				mActivity.getContentResolver().update( AllanixContentProvider.USERS_CONTENT_URI, values, null, null );		

				// Update data
				new GetDataTask().execute();
			}
		});

	}
	
	/**
	 * No background work is done. The task only lets onRefreshComplete run on the UI thread after
	 * the refresh gesture. New data comes from the service and the loaders.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		// Simulates a background job
		@Override
		protected String[] doInBackground(Void... params) {			
			return null;
		}
		
		// Executed after the background method
		@Override
		protected void onPostExecute(String[] result) {		
			
			// Call onRefreshComplete when the list has been refreshed
			// to hide the refreshing view, onRefreshComplete() also restores
            // the state of the listview to its initial state.
			mUsersList.onRefreshComplete();
			
			super.onPostExecute(result);
		}
	}	
	
    // Filters the users list by the given text
    public static void filterUsersList(String text){
        mUsersSimpleCursorAdapter.getFilter().filter(text);
    }
    
	final Handler setNearbyUsersHandler = new Handler() { 	        
        @Override
        public void handleMessage(Message msg) { 
        	// Check if the request is valid
        	try {
        		JSONObject jObject = new JSONObject(msg.obj.toString());
        		// Request was ok
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        } 
    };
    
    private void setNearbyUsers(String nearbyDevicesList) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", mMyUserId));
		nameValuePairs.add(new BasicNameValuePair("nearby_users_mac", nearbyDevicesList));
		
		JSONfunctions jfunctions = new JSONfunctions();		
		jfunctions.execute("https://api.nearby-chat.example/set_nearby_users", nameValuePairs, null, setNearbyUsersHandler); 
	}
	
	final Handler getNearbyUsersHandler = new Handler() { 	        
        @Override
        public void handleMessage(Message msg) { 
        	// Check if the request is successful
        	// Also check whether there was an error.
        	try {
        		// Each element must have the shape {"<any>":{"<uid>":{"fb_id":..,"fb_name":..}}}.
        		// Only the first key is read at each of the two wrapper levels. For example,
        		// [{"u":{"42":{"fb_id":"7","fb_name":"Ann"}}}] inserts user 42. A malformed
        		// element aborts the loop, and rows inserted before it stay.
        		JSONArray jArray = new JSONArray(msg.obj.toString());
        		
        		for (int i = 0; i < jArray.length(); i++) {

					// Get the user
        			JSONObject jUserWrapper = jArray.getJSONObject(i);
        			JSONObject jUser = jUserWrapper.getJSONObject(jUserWrapper.names().getString(0));
        			String uid = jUser.names().getString(0);
        			JSONObject jUserData = jUser.getJSONObject(uid);
					String fb_id = jUserData.getString("fb_id");
					String fb_name = jUserData.getString("fb_name");
					// Update the users
					ContentValues values = new ContentValues();
					// Users arrive as active with chat off, so the default loader shows them.
					values.put("_id", uid);
					values.put("fb_id", fb_id);
					values.put("fb_name", fb_name);
					values.put("active", 1);
					values.put("chat_on", CommonUtilities.ALLANIX);
					mActivity.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
				}
        	} catch (JSONException e) {		        		
        		e.printStackTrace();
        	}
        } 
    };
    void getNearbyUsers() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// String concatenation sends a missing token or id as the literal text "null".
		nameValuePairs.add(new BasicNameValuePair("access_token", ""+mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""+mMyUserId));
		
	    JSONfunctions jfunctions = new JSONfunctions();		
	    jfunctions.execute("https://api.nearby-chat.example/get_nearby_users", nameValuePairs, null, getNearbyUsersHandler); 
	}
	

	final Handler clearNearbyDevicesListHandler = new Handler() { 	        
        @Override
        public void handleMessage(Message msg) { 
        	// Check if the request is successful
        	// Also check whether there was an error.
        	try {
        		JSONObject jObject = new JSONObject(msg.obj.toString());
			} catch (JSONException e) {
        		e.printStackTrace();
        	}
        } 
    };
    
    private void clearNearbyDevicesList() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("access_token", ""+mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""+mMyUserId));
		
	    JSONfunctions jfunctions = new JSONfunctions();		
	    jfunctions.execute("https://api.nearby-chat.example/clean_nearby_list", nameValuePairs, null, clearNearbyDevicesListHandler); 
	}
	
	final Handler addContactHandler = new Handler() { 	        
        @Override
        public void handleMessage(Message msg) { 
        	// Check if the request is successful
        	// Also check whether there was an error.
        	try {
        		JSONObject jObject = new JSONObject(msg.obj.toString());
				// Ok
        		if (!jObject.has("error")) {
        			// Get the user data 
					Bundle bundle = msg.getData();			
					String SELECTION = "_id = ?";
					String[] SELECTION_ARGS = {bundle.getString("other_user_id")};
	
					ContentValues values = new ContentValues();
					values.put("contact", 1);
					mActivity.getContentResolver().update( AllanixContentProvider.USERS_CONTENT_URI, values, SELECTION, SELECTION_ARGS );
				
        		}
			} catch (JSONException e) {
        		e.printStackTrace();
        	}
        } 
    };
    
    void addContact(String uid) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("access_token", ""+mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""+mMyUserId));
		nameValuePairs.add(new BasicNameValuePair("other_user_id", ""+uid));
		
	    JSONfunctions jfunctions = new JSONfunctions();		
	    jfunctions.execute("https://api.nearby-chat.example/add_contact", nameValuePairs, null, addContactHandler); 
	}
	
	// The BroadcastReceiver that listens for discovered devices and
	// collects them in the nearby devices list
    private final BroadcastReceiver mReceiverActionFound = new BroadcastReceiver() {
        @Override
        // When discovery finds a device
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // Skip devices without a name
                if (device.getName() != null) {                	
                
                	String deviceName = device.getName();
                	String deviceAddress = device.getAddress();
                	
	                HashMap<String, String> map = new HashMap<String, String>();
	                map.put("deviceName", deviceName);
	                map.put("deviceAddress", deviceAddress);
					mNearbyDevicesList.add(map);
                }    
            }
        }
    };
	
    // The BroadcastReceiver that listens for discovery finished
    private final BroadcastReceiver mReceiverActionDiscoveryFinished = new BroadcastReceiver() {
        @Override
        // When discovery finishes, send the collected devices to the server
        public void onReceive(Context context, Intent intent) {
            intent.getAction();

    		// Nothing is sent for an empty scan. The list is cleared only after a non-empty array
    		// has been handed to setNearbyUsers.
    		if (mNearbyDevicesList.size() > 0) {
    			Iterator<HashMap<String, String>> itr = mNearbyDevicesList.iterator();
    			// Convert the array list to JSONArray
    			JSONArray jsonArray = new JSONArray();
    			JSONObject jObject;
    			while (itr.hasNext()) {
    				HashMap<String, String> map = itr.next();
    				jObject = new JSONObject();
					try {
						jObject.put("device_name", map.get("deviceName"));
						jObject.put("device_address", map.get("deviceAddress"));
						jsonArray.put(jObject);
					} catch (JSONException e) {
						// A device that cannot be put into JSON is skipped; the rest are still
						// sent.
						e.printStackTrace();
					}
    			}

    			if (jsonArray.length() > 0) {
	    			// Set the discovered devices at the cloud
	    			setNearbyUsers(jsonArray.toString());
	    			// Clear the nearby devices array list
	    			mNearbyDevicesList.clear();
    			}
    		}
    		// Make sure the discovery doesn't stop
    		mBluetoothAdapter.startDiscovery();
        }
    };
    
	final Handler getUserHandler = new Handler() { 	        
    @Override
    public void handleMessage(Message msg) { 
	    JSONObject jObject = new JSONObject();
    	// Check if the request is successful
    	// Also check whether there was an error.
    	try {
    		// Every listed field is required. A missing one falls through to logging the code and
    		// message of the response's "error" object.
    		jObject = new JSONObject(msg.obj.toString());
		
    		// Request was ok
    		// Add the user 
    		ContentValues values = new ContentValues();
    		values.put("_id", jObject.getString("id"));						
    		values.put("device_name", jObject.getString("device_name"));
    		values.put("device_address", jObject.getString("device_address"));
    		values.put("rssi", 0);
    		values.put("fb_id", jObject.getString("fb_id"));
    		values.put("fb_name", jObject.getString("fb_name"));
    		values.put("active", 1);
    		values.put("chat_on", CommonUtilities.ALLANIX);
    		mActivity.getContentResolver().insert( AllanixContentProvider.USERS_CONTENT_URI, values );    		
			
		} catch (JSONException e) {
    		// Request was not ok, parse the error
    		try {
				JSONObject errr = jObject.getJSONObject("error");
	        	Log.w(TAG, "Code: " + errr.getString("code"));
	        	Log.w(TAG, "Message: " + errr.getString("message"));
			} catch (JSONException e1) {
				Log.e(TAG, "JSONException: Error parsing data "+ e1.toString());
				e.printStackTrace();
			}
		}
    	} 
	};
	
	// The BroadcastReceiver that listens for scan mode changes and asks again
	// to make the device discoverable while this fragment is visible
    private final BroadcastReceiver mReceiverActionScanModeChanged = new BroadcastReceiver() {
        @Override
        // When the Bluetooth scan mode changes
        public void onReceive(Context context, Intent intent) {
        	// A missing extra yields -1, which counts as not discoverable. The prompt is repeated
        	// only while the fragment is shown and not stopped.
        	int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
        	if (mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE && mIsVisibleToUser && !mIsStop) {
        		setBluetoothAdapterDiscoverable();
		    }
	    }
	};
	
	private void setBluetoothAdapterDiscoverable() {
		// Display a dialog box in which the user can allow or deny your app from becoming discoverable
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// A duration of 0 asks for discoverability with no timeout.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		startActivityForResult(discoverableIntent, BT_REQUEST_DISCOVERABLE);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		// Shared by both cases. The filtered case overwrites index 0, so "1" applies only to the
		// active-user query.
		String[] SELECTION_ARGS = {"1"};
		String SELECTION;
		switch (id) {

		// ID for the loader that shows all the active users (nearby users) 
		case USERS_LOADER_ID: 
			SELECTION = "active = ?"; 

			cl = new CursorLoader(
				mActivity, 
				AllanixContentProvider.USERS_CONTENT_URI, 
				null, 
				SELECTION, 
				SELECTION_ARGS, 
				null
			);

			break;

		// ID for the loader that shows the users filtered by the text entered  
		case USERS_FILTERED_LOADER_ID: 
			
			Log.d(TAG, "args.getString(constraint): " + args.getString("constraint"));
			
			SELECTION = "active = 1 AND fb_name LIKE ?";
			// Wraps the lower-cased text for a substring match; for example, "ann" becomes
			// "%ann%". An unknown loader id returns null.
			SELECTION_ARGS[0] =  "%" + args.getString("constraint") + "%";

			cl = new CursorLoader(
				mActivity, 
				AllanixContentProvider.USERS_CONTENT_URI, 
				null, 
				SELECTION, 
				SELECTION_ARGS, 
				null
			);

			break;
		}

		return cl;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor_users) {
		mUsersSimpleCursorAdapter.swapCursor(cursor_users);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		mUsersSimpleCursorAdapter.swapCursor(null);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Make sure that we are currently visible
	    if (isVisibleToUser) {
	    	mIsVisibleToUser = true;
	    	
	    	// The flag keeps the discoverability prompt from being shown again on each visibility
	    	// change. It is reset when the fragment is hidden or stopped.
	    	if (mIsDiscoverableRequested == false) {
				// Make this Bluetooth adapter discoverable
				if(mBluetoothAdapter.getScanMode() !=
		                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
					// Display a dialog box in which the user can allow or deny your app from becoming discoverable
					setBluetoothAdapterDiscoverable();
					mIsDiscoverableRequested = true;
				}
				
				// Start the service that goes to the cloud to get the nearby devices
				if (mActivity != null) {
					mActivity.startService(mGetNearbyUsersServiceIntent);
				}
	    	}
	    } else {
	    	mIsVisibleToUser = false;

			// Stop the service that goes to the cloud to get the nearby devices
	    	if (mActivity != null) {
	    		mActivity.stopService(mGetNearbyUsersServiceIntent);
	    	}
			mIsDiscoverableRequested = false;
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, "onActivityResult()");

		switch (requestCode) {
		// When the request to make the device discoverable returns
		case BT_REQUEST_DISCOVERABLE:
			// Track the result of the request
			if (resultCode == Activity.RESULT_CANCELED) {
				// mTracker is set in onStart, which runs before any activity result is delivered
				// here.
				mTracker.sendEvent("Proximity", "Deny_Bluetooth", "Proximity_Bluetooth", mEventOpt);
			} else {
				mTracker.sendEvent("Proximity", "Allow_Bluetooth", "Proximity_Bluetooth", mEventOpt);
			}
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		
		mIsStop = false;
		
		// mIsFirstTime becomes false only in onStop. Receivers are therefore registered once per
		// fragment instance, and later resumes just requery the users.
		if (mIsFirstTime) {
				// Register the BroadcastReceiver for listening for the finished discovery to send the devices to the server
	            IntentFilter filterActionDiscoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	            mActivity.registerReceiver(mReceiverActionDiscoveryFinished, filterActionDiscoveryFinished);
	            
				// Register the BroadcastReceiver for listening when a device is discovered
	            IntentFilter filterActionFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	            mActivity.registerReceiver(mReceiverActionFound, filterActionFound);
	            
				// Register the BroadcastReceiver for listening when the Bluetooth
	            // scan mode changes, to ask again for discoverability
				IntentFilter filterActionScanModeChanged = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
				mActivity.registerReceiver(mReceiverActionScanModeChanged, filterActionScanModeChanged);
				
				// onDestroy unregisters only when this is set, because unregistering a receiver
				// that was never registered throws.
				mReceiverIsRegistered = true;

				// Enable looking for nearby devices
				if (!mBluetoothAdapter.isDiscovering()) { 
					mBluetoothAdapter.startDiscovery();
				}	

			getLoaderManager().initLoader(USERS_LOADER_ID, null, this);

		} else {
			getLoaderManager().restartLoader(USERS_LOADER_ID, null, this);
		}

    	// Covers the case where the visibility hint arrived while stopped: the prompt is asked
    	// again, and the service restarted, after every onStop reset.
    	if (mIsVisibleToUser && !mIsDiscoverableRequested){
			// Make this Bluetooth adapter discoverable
			if(mBluetoothAdapter.getScanMode() !=
	                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
				// Display a dialog box in which the user can allow or deny your app from becoming discoverable
				setBluetoothAdapterDiscoverable();
				mIsDiscoverableRequested = true;
			}
	    	mActivity.startService(mGetNearbyUsersServiceIntent);
    	}    	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Obtains the tracker before any event can be sent from onActivityResult.
		EasyTracker.getInstance().setContext(mActivity);
	    mTracker = EasyTracker.getTracker();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Stop the service that goes to the cloud to get the nearby devices
    	mActivity.stopService(mGetNearbyUsersServiceIntent);
    	
    	mIsFirstTime = false;
    	// Resetting this lets the next onResume prompt for discoverability again.
    	mIsDiscoverableRequested = false;
    	mIsStop = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Make sure we're no longer discovering devices
		mActivity.stopService(mGetNearbyUsersServiceIntent);
		// Discovery is cancelled here because the finished-discovery receiver would otherwise keep
		// restarting it.
		mBluetoothAdapter.cancelDiscovery();
		
		if (mReceiverIsRegistered) {
			mActivity.unregisterReceiver(mReceiverActionDiscoveryFinished);
			mActivity.unregisterReceiver(mReceiverActionFound);
			mActivity.unregisterReceiver(mReceiverActionScanModeChanged);
		}
	}
}
