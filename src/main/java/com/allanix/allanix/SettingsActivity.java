/*
 * Settings screen that shows the Facebook name, the Dropbox link state and quota, and the app
 * version, and opens the tutorial, feedback and blocked-contacts screens. Dropbox state lives in
 * DROPBOX_PREFS as a token pair plus the DB_LOGGED_IN flag; the session is built in onCreate and
 * checked again in onResume against that store. The account switch asks Facebook for the user's
 * pages. It then reopens the active session with the chosen page token or the stored user token,
 * flips fb_page_logged_in, wipes local messages and conversations and relaunches the app. Feedback
 * is written locally as a pending message and sent to the server, and the static handler sets that
 * row's status from the reply.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the ActionBarSherlock preference activity so the preference list from R.xml.preferences
 * gets a compatible action bar with an up button.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	private static final String TAG = "SettingsActivity";
	/**
	 * Only manage_pages is checked before listing pages; a session missing it gets a
	 * publish-permission request instead of the listing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("manage_pages");
	/**
	 * Permission list declared on the tokens built when switching accounts; it is attached to the
	 * new AccessToken, not requested from the user here.
	 */
	private static final List<String> PERMISSIONS_FULL = Arrays.asList("user_birthday", "email", "user_location", "xmpp_login", "manage_pages");
	/**
	 * Assigned in onStart; dropboxLogout relies on it when sending its tracking event.
	 */
	Tracker mTracker;
	/**
	 * Value sent with tracker events; it stays 0 in this class.
	 */
	Long mEventOpt = 0L;
	private ProgressDialog mDialog;
	/**
	 * Page accounts from the last me/accounts reply, in reply order; the picker's clicked index is
	 * used directly as an index into this list.
	 */
	private ArrayList<HashMap<String, String>> mFacebookAccountsList = new ArrayList<HashMap<String, String>>();
	private SharedPreferences mAllanixSharedPreferences;
	private String mMyUserId;
	private String mAccessToken;
	private String mFbId;
	private String mFbName;
	/**
	 * User-level Facebook token from ALLANIX_PREFS, used to return from a page account to the user
	 * account.
	 */
	private String mFbAccessToken;
	/**
	 * Token of the page picked in the account list.
	 */
	private String mFbPageAccessToken;
	private String mFbUserId;
	private String mFbUserName;
	private boolean mIsRequestPending = false;
	/**
	 * True while the app acts as a Facebook page; read once in onCreate and written only just
	 * before the app relaunches, so it does not change while this screen stays open.
	 */
	private boolean mFbPageLoggedIn = false;
	private DropboxAPI<AndroidAuthSession> mDropboxAPI;
	/**
	 * Field copy of DB_LOGGED_IN; set from prefs in onCreate, then by setLoggedIn and
	 * dropboxLogout.
	 */
	private boolean mDropboxLoggedIn;
	
	private Preference mUserName;
	private Preference mSwitchUser;
	private Preference mDropboxDisplayName;
	private Preference mDropboxQuotaUsedSpace;
	private Preference mConnectText;
	private Preference mOpenAllanixFolder;

	RequestAsyncTask mMeRequestAsyncTask;
	RequestAsyncTask mAccountsRequestAsyncTask;
	
	/**
	 * Static so the static sendMessageHandler can reach resources, the content resolver and
	 * dialogs; it holds the most recently created SettingsActivity.
	 */
	static Context mContext;
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            	return true;
		}
		return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the app install to Facebook in the background under this app id.
        Settings.publishInstallAsync(this, getString(R.string.facebook_application_id));
        addPreferencesFromResource(R.xml.preferences);
        mContext = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar_custom, null);
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(getString(R.string.settings));
        // The custom view replaces the hidden default title, so the settings label comes from the
        // actionbar_custom layout.
        actionBar.setCustomView(v);
        
        // ALLANIX_PREFS holds the app's own login (UID, ACCESS_TOKEN) and the Facebook identity
        // and token read below; a missing entry reads as null, or as false for the page flag.
        mAllanixSharedPreferences = getSharedPreferences("ALLANIX_PREFS", MODE_PRIVATE);
		mMyUserId = mAllanixSharedPreferences.getString("UID", null);
		mAccessToken = mAllanixSharedPreferences.getString("ACCESS_TOKEN", null);
		mFbId = mAllanixSharedPreferences.getString("fb_id", null);
		mFbName = mAllanixSharedPreferences.getString("fb_name", null);
		mFbAccessToken = mAllanixSharedPreferences.getString("FACEBOOK_ACCESS_TOKEN", null);
		mFbPageLoggedIn = mAllanixSharedPreferences.getBoolean("fb_page_logged_in", false);

		// The session carries the stored Dropbox token pair when getKeys finds both halves, so the
		// API can be used without a new login.
		AndroidAuthSession session = buildSession();
	    mDropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
	    
	    mAllanixSharedPreferences = getSharedPreferences("ALLANIX_PREFS", MODE_PRIVATE);
	    SharedPreferences preferences = getSharedPreferences("DROPBOX_PREFS",  Context.MODE_PRIVATE);
		// The flag may be stale here; onResume, which follows onCreate, checks the session again
		// and rewrites it.
		mDropboxLoggedIn = preferences.getBoolean("DB_LOGGED_IN", false);
		
		// Account info is fetched in the background at every creation, whether or not the flag is
		// set.
		DropboxGetAccountInfo dropboxGetAccountInfo = new DropboxGetAccountInfo(SettingsActivity.this, mDropboxAPI);
		dropboxGetAccountInfo.execute();
		
        mUserName = (Preference)findPreference("user_name");
        mSwitchUser = (Preference)findPreference("switch_user");
        final CheckBoxPreference fbNotifications = (CheckBoxPreference)findPreference("fb_notifications");
        mDropboxDisplayName = (Preference)findPreference("db_user_name");
        // The name and quota rows are display-only; disabling them makes them non-clickable.
        mDropboxDisplayName.setEnabled(false);
        mDropboxQuotaUsedSpace = (Preference)findPreference("space_used");
        mDropboxQuotaUsedSpace.setEnabled(false);
        mConnectText = (Preference)findPreference("connect_dropbox");
        mOpenAllanixFolder = (Preference)findPreference("open_allanix_folder");
        final Preference appVersion = (Preference)findPreference("app_version");
        Preference tutorial = (Preference)findPreference("tutorial");
        Preference sendComments = (Preference)findPreference("send_comments");
        Preference blockedContacts = (Preference)findPreference("blocked_contacts");
        
		// Sets the initial Dropbox rows from the stored flag: loading placeholders when linked,
		// otherwise not-connected text and a disabled folder entry.
		if (mDropboxLoggedIn) {
			mConnectText.setTitle(getString(R.string.disconnect_dropbox));
			mConnectText.setSummary("");
			mOpenAllanixFolder.setEnabled(true);
			mDropboxDisplayName.setSummary(getString(R.string.retrieving_dropbox_user_name));
			mDropboxQuotaUsedSpace.setSummary(getString(R.string.retrieving_dropbox_usage_data));
		} else {
			mConnectText.setTitle(getString(R.string.connect_dropbox));
			mConnectText.setSummary("");
			mOpenAllanixFolder.setEnabled(false);
			mDropboxDisplayName.setSummary(getString(R.string.dropbox_not_connected));
			mDropboxQuotaUsedSpace.setSummary(getString(R.string.dropbox_not_connected));
        }
		
        // Shows the stored fb_name; the summary is empty when none is stored.
        mUserName.setSummary(mFbName);
        mUserName.setEnabled(false);
        
        // The title offers the opposite of the current mode.
        if (mFbPageLoggedIn)
        	mSwitchUser.setTitle(getString(R.string.switch_to_user_account));
        else
        	mSwitchUser.setTitle(getString(R.string.switch_to_page_account));
        	
        mSwitchUser.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Returning false lets the normal preference click handling go on; the other
				// listeners here do the same.
				getAccounts();
				return false;
			}
		});
        
        mConnectText.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Works as a toggle: it disconnects at once when linked, otherwise it opens the
				// login screen, whose result comes back to onActivityResult under
				// CommonUtilities.SETTINGS.
				if (mDropboxLoggedIn) {
					dropboxLogout();
				} else {
                    Intent intentDropboxLoginActivity = new Intent(SettingsActivity.this, DropboxLoginActivity.class);
                    startActivityForResult(intentDropboxLoginActivity, CommonUtilities.SETTINGS);
                }
				return false;
			}
		});
        
        mOpenAllanixFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				if (mDropboxLoggedIn) {
					// The folder is created before browsing; this path must match the rootPath
					// used in onDropboxCreateFolderCompleted.
					DropboxCreateFolder dropboxCreateFolder = new DropboxCreateFolder(SettingsActivity.this, mDropboxAPI, "/AllaNix"); 
					dropboxCreateFolder.execute();
				} else {
					// When unlinked, starts Dropbox's own authentication; the outcome is picked up
					// in onResume through authenticationSuccessful.
					mDropboxAPI.getSession().startAuthentication(SettingsActivity.this);
				}
				return false;
			}
		});
        
        String version = null;
        try {
        	// If the package lookup fails, version stays null and the row shows no summary.
        	version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        appVersion.setSummary(version);
        appVersion.setEnabled(false);
         
        tutorial.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent intentTutorialActivity = new Intent(SettingsActivity.this, TutorialActivity.class);
				startActivityForResult(intentTutorialActivity, CommonUtilities.TUTORIAL);
				return false;
			}
		});
        
        sendComments.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

				// title
				alertDialogBuilder.setTitle(getString(R.string.send_comments));

				// message input field
				final EditText input = new EditText(SettingsActivity.this);
				input.setLines(4);
				input.setHint(getString(R.string.enter_message));
				
				alertDialogBuilder.setView(input);

				alertDialogBuilder.setPositiveButton(getString(R.string.send), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String body = input.getText().toString();
								// Only a completely empty text is ignored; text of spaces alone is
								// still sent.
								if (!body.equals("")) {
									sendMessage(body);
								}
							}
						});
				
				alertDialogBuilder.setNegativeButton(getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				// Asks for the keyboard to show as soon as the dialog opens.
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				alertDialog.show();
			    
				return false;
			}
		});
        
        blockedContacts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent intentBlockedContactsActivity = new Intent(SettingsActivity.this, BlockedContactsActivity.class);
				startActivity(intentBlockedContactsActivity);
				return false;
			}
		});
        
	}
	
	void onDropboxAccountInfoCompleted(long dropboxQuotaTotalByte, long dropboxQuotaAvailableByte, long dropboxQuotaUsedByte, String dropboxDisplayName) {
		mDropboxDisplayName.setSummary(dropboxDisplayName);
		// Converts bytes to GB by dividing by 2^30 = 1073741824 and rounding half up to two
		// places; for example 1610612736 bytes becomes 1.50 and 16106127360 becomes 15.00.
		BigDecimal dropboxQuotaTotalGB = new BigDecimal(dropboxQuotaTotalByte/1073741824.0).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal dropboxQuotaUsedGB = new BigDecimal(dropboxQuotaUsedByte/1073741824.0).setScale(2,BigDecimal.ROUND_HALF_UP);
		// Gives a summary such as "1.50 GB of 15.00 GB"; the available-bytes argument is not used.
		mDropboxQuotaUsedSpace.setSummary(dropboxQuotaUsedGB + " GB of " + dropboxQuotaTotalGB + " GB");
	}
	
	void onDropboxCreateFolderCompleted() {
    	Intent intentDropboxFileManagerActivity = new Intent(SettingsActivity.this, DropboxFileManagerActivity.class);
		Bundle dropboxAccess = new Bundle();
		// BROWSE mode, rooted at the folder created from the preference click.
		dropboxAccess.putInt("dropboxAccessMode", CommonUtilities.BROWSE);
		dropboxAccess.putString("rootPath", "/AllaNix");
		intentDropboxFileManagerActivity.putExtras(dropboxAccess);
		startActivity(intentDropboxFileManagerActivity);
	}
	
	private void getAccounts() {
		// Does nothing unless an active Facebook session is already open.
		final Session session = Session.getActiveSession();
		if (session != null && session.getState().isOpened()) {
			List<String> permissions = session.getPermissions();
			// When manage_pages is missing, it is requested and the method stops; statusCallback
			// ignores every state change, so the page list is fetched only when the user taps the
			// entry again.
			if (!permissions.containsAll(PERMISSIONS)) {
				session.addCallback(statusCallback);
				Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(SettingsActivity.this, PERMISSIONS));
				return;
			} else {
				// Cleared before either branch, so pages from an earlier reply never shift the
				// indices.
				mFacebookAccountsList.clear();
				
				// In page mode the entry switches back to the user account without a network call.
				if (mFbPageLoggedIn) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
	                builder.setTitle(getString(R.string.account_switching))
	                		.setMessage(getString(R.string.account_logout))
	                		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	Date facebookAccessTokenExpirationDate = session.getExpirationDate();
		                	// Rebuilds the user token from mFbAccessToken with the current
		                	// session's expiry date and the full permission list.
		                	AccessToken accessToken = AccessToken.createFromExistingAccessToken(mFbAccessToken, facebookAccessTokenExpirationDate, null, null, PERMISSIONS_FULL);
							Session.openActiveSessionWithAccessToken(SettingsActivity.this, accessToken, statusCallback);
							SharedPreferences.Editor editor = mAllanixSharedPreferences.edit();
							editor.putBoolean("fb_page_logged_in", false);
							// commit writes synchronously, so the flag is on disk before the
							// restart below.
							editor.commit();
							// Local messages and conversations belong to the previous identity and
							// are deleted before the restart.
							deleteMessages();
			        		deleteConversations();
			        		// Sent so that receivers registered for this action can finish before
			        		// the relaunch.
			        		Intent intentFinish = new Intent("com.allanix.allanix.FINISH");
		            		sendBroadcast(intentFinish);
			        		// Relaunches the launcher activity; CLEAR_TOP removes the activities
			        		// above it if it is already in the task.
			        		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	    startActivity(i);
			        		finish();
		                }
	                })
	                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            });
	                AlertDialog alert = builder.create();
					alert.show();
				} else {
					// An indeterminate spinner that can't be dismissed by touching outside while
					// the graph request runs.
					mDialog = new ProgressDialog(SettingsActivity.this);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setIndeterminate(true);
					mDialog.setMessage(getString(R.string.loading_accounts));
					mDialog.show();
			
					// Asks the Graph API for the pages the user manages; each entry is read for
					// id, name and a page access token.
					Request accountsRequest = Request.newGraphPathRequest(session, "me/accounts", new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							// Dismissed before any check, so a null response just closes the
							// spinner with no message.
							mDialog.dismiss();
							if (response != null) {
								GraphObject graphObject = response.getGraphObject();
								if (graphObject != null) {
									JSONObject innerJSONObject = graphObject.getInnerJSONObject();
									try {
										// A reply without a data array throws JSONException, which
										// is handled below by logging only.
										JSONArray jsonArray = innerJSONObject.getJSONArray("data");
										if(jsonArray.length() > 0) {
											for(int i=0; i < jsonArray.length(); i++){
												HashMap<String,String> facebookAccountMap = new HashMap<String,String>();
												JSONObject account = jsonArray.getJSONObject(i);
												facebookAccountMap.put("fb_id", account.getString("id"));
												facebookAccountMap.put("fb_name", account.getString("name"));
												facebookAccountMap.put("access_token", account.getString("access_token"));
												mFacebookAccountsList.add(facebookAccountMap);
											}
											// The from and to arrays are empty, so SimpleAdapter's
											// own binding maps no keys to views in account_row.
											SimpleAdapter accountsSimpleAdapter = new AccountsSimpleAdapter(SettingsActivity.this, mFacebookAccountsList, R.layout.account_row, new String[] {}, new int[] {});
							                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
							                builder.setTitle(getString(R.string.choose_account));
							                builder.setAdapter(accountsSimpleAdapter, new DialogInterface.OnClickListener() {
							                	public void onClick(DialogInterface dialog, int item) {
							                		// Copied to a final local so the nested confirmation
							                		// listener can read the chosen index.
							                		final int itemClicked = item;
							                		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
							                        builder.setTitle(getString(R.string.account_switching))
							                        		.setMessage(getString(R.string.account_logout))
							                        		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								                            public void onClick(DialogInterface dialog, int id) {
								                            	// The index matches the picker row because both read
								                            	// mFacebookAccountsList.
								                            	HashMap<String, String> facebookAccountMap = mFacebookAccountsList.get(itemClicked);
								                        		mFbPageAccessToken = facebookAccountMap.get("access_token");
								                            	Date facebookAccessTokenExpirationDate = session.getExpirationDate();
							                                	// The page token is paired with the user session's
							                                	// expiry date, not one of its own.
							                                	AccessToken accessToken = AccessToken.createFromExistingAccessToken(mFbPageAccessToken, facebookAccessTokenExpirationDate, null, null, PERMISSIONS_FULL);
								        						Session.openActiveSessionWithAccessToken(SettingsActivity.this, accessToken, statusCallback);
								        						SharedPreferences.Editor editor = mAllanixSharedPreferences.edit();
								        						// Marks page mode; after the relaunch, onCreate
								        						// reads this flag to set the switch title.
								        						editor.putBoolean("fb_page_logged_in", true);
								        						editor.commit();
								        						deleteMessages();
								        		        		deleteConversations();
								        		        		Intent intentFinish = new Intent("com.allanix.allanix.FINISH");
								        	            		sendBroadcast(intentFinish);
							                            		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
							                            		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								        	            	    startActivity(i);
								        	            	    finish();
								                            }
								                        })
								                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								                            public void onClick(DialogInterface dialog, int whichButton) {
								                            }
								                        });
								                    AlertDialog alert = builder.create();
								        			alert.show();
							                	}
							                });
							                AlertDialog alertDialog = builder.create();
							                // Skips showing the picker if the activity began
							                // finishing while the request was running.
							                if (!isFinishing())
							                	alertDialog.show();
										} else {
											// An empty data array means the user manages no pages.
											Toast toast = Toast.makeText(mContext,
					                        		getString(R.string.no_page_account),
					                                Toast.LENGTH_LONG);
					                        toast.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// Reached only on a malformed reply; no toast is shown.
										mIsRequestPending = false;
									}
								} else {
									// A reply without a graph object gets the same no-page
									// message.
									Toast toast = Toast.makeText(mContext,
			                        		getString(R.string.no_page_account),
			                                Toast.LENGTH_LONG);
	                        		toast.show();
								}
							}
						}
					});
					// The request runs in the background, and the Facebook SDK delivers the
					// callback above on the main thread.
					mAccountsRequestAsyncTask = accountsRequest.executeAsync();
				}
			}
		}
	}
	
	private void deleteMessages() {
		// A null selection deletes every row behind the messages URI.
		getContentResolver().delete(AllanixContentProvider.MESSAGES_CONTENT_URI, null, null);
	}
	
	private void deleteConversations() {
		getContentResolver().delete(AllanixContentProvider.CONVERSATIONS_CONTENT_URI, null, null);		
	}
	
	public void sendMessage(String body) {
		// Write message to local database
		ContentValues values = new ContentValues();
		// The row records the current user as author and sender and
		// CommonUtilities.ALLANIX_USER_ID as recipient and conversation, so the feedback appears
		// in that conversation.
		values.put("author", mMyUserId);
		values.put("from_user_id", mMyUserId);
		values.put("to_user_id", CommonUtilities.ALLANIX_USER_ID);
		values.put("body", body);
		// Starts as pending; sendMessageHandler later sets the final status.
		values.put("status", CommonUtilities.MSG_PENDING);
		values.put("conversation_id", CommonUtilities.ALLANIX_USER_ID);
		Uri.Builder uriBuilder = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
		// The sender=me flag goes to the content provider with the insert.
		uriBuilder.appendQueryParameter("sender", "me");
		Uri uri = uriBuilder.build();
		Uri uriReturned = getContentResolver().insert(uri, values);
		// The last path segment of the returned URI is the new row's id, which ties the server
		// reply back to this row.
		String id = uriReturned.getLastPathSegment();
		// Send new message to the server
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePairs.add(new BasicNameValuePair("from_user_id", mMyUserId));
		nameValuePairs.add(new BasicNameValuePair("to_user_id", CommonUtilities.ALLANIX_USER_ID));
		// The server copy is prefixed with "[IN APP REPORT]: " while the local row keeps the plain
		// text.
		nameValuePairs.add(new BasicNameValuePair("body", "[IN APP REPORT]: " + body));
		List<NameValuePair> nameValuePairsExtra = new ArrayList<NameValuePair>(1);
		// The extra pair carries the local row id; the handler reads it back from the message data
		// under "id".
		nameValuePairsExtra.add(new BasicNameValuePair("id", id));
		JSONfunctions jsonFunctions = new JSONfunctions();
		// The request runs asynchronously, and its reply arrives at sendMessageHandler.
		jsonFunctions.execute("https://api.messaging.example/send_message", nameValuePairs, nameValuePairsExtra, sendMessageHandler);
	}
	
	/**
	 * Static handler, so it reaches the UI only through the static mContext set in onCreate. Its
	 * dialogs are not shown once that activity is finishing.
	 * Message row status runs 0 (queued locally), then 1 (sent) or 3 (failed).
	 */
	final static Handler sendMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj holds the raw reply text and must be non-null here.
			Log.d(TAG, "sendMessageHandler: " + msg.obj.toString());
			Bundle bundle = msg.getData();
			// Every branch updates the single row whose _id came back with the reply.
			String selection = "_id = ?";
	    	String[] selectionArgs = { bundle.getString("id") };
	    	ContentValues values = new ContentValues();
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				// Any reply without an "error" key counts as success.
				if(!jsonObject.has("error")) {
					Toast toast = Toast.makeText(mContext, mContext.getString(R.string.comment_sent), Toast.LENGTH_LONG);
					toast.show();
					values.put("status", CommonUtilities.MSG_UNREAD);
					mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI,
							values,
							selection,
							selectionArgs);
				} else {
					values.put("status", CommonUtilities.MSG_ERROR);
					mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI,
							values,
							selection,
							selectionArgs);
					try {
						JSONObject errorObject = jsonObject.getJSONObject("error");
						String code = errorObject.getString("code");
						// Code "200" is read from the reply's error object and is shown as the
						// recipient refusing messages; every other code is shown as a connection
						// failure.
						if (code.equals("200")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			        		builder.setTitle(mContext.getString(R.string.attention))
			        				.setMessage(mContext.getString(R.string.user_does_not_accept_incoming_messages))
			        				.setCancelable(false)
			        				.setPositiveButton(mContext.getString(R.string.ok),
			        						new DialogInterface.OnClickListener() {
			        					public void onClick(DialogInterface dialog, int id) {
			        					}
			        				});
			        		AlertDialog alert = builder.create();
			        		// The cast expects mContext to be the activity set in onCreate.
			        		if (!((Activity) mContext).isFinishing())
			        			alert.show();
						} else { // Any other error
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			        		builder.setTitle(mContext.getString(R.string.attention))
			        				.setMessage(mContext.getString(R.string.unable_to_connect_to_server))
			        				.setCancelable(false)
			        				.setPositiveButton(mContext.getString(R.string.ok),
			        						new DialogInterface.OnClickListener() {
			        					public void onClick(DialogInterface dialog, int id) {
			        					}
			        				});
			        		AlertDialog alert = builder.create();
			        		if (!((Activity) mContext).isFinishing())
			        			alert.show();
						}
					} catch (JSONException e) {
						// Reached when "error" is not an object or has no code; the error status
						// is written again.
						values.put("status", CommonUtilities.MSG_ERROR);
						mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI,
								values,
								selection,
								selectionArgs);
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        		builder.setTitle(mContext.getString(R.string.attention))
		        				.setMessage(mContext.getString(R.string.an_error_occurred))
		        				.setCancelable(false)
		        				.setPositiveButton(mContext.getString(R.string.ok),
		        						new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int id) {
		        					}
		        				});
		        		AlertDialog alert = builder.create();
		        		if (!((Activity) mContext).isFinishing())
		        			alert.show();
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				// The reply was not a JSON object at all.
				values.put("status", CommonUtilities.MSG_ERROR);
				mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI,
						values,
						selection,
						selectionArgs);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        		builder.setTitle(mContext.getString(R.string.attention))
        				.setMessage(mContext.getString(R.string.an_error_occurred))
        				.setCancelable(false)
        				.setPositiveButton(mContext.getString(R.string.ok),
        						new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        					}
        				});
        		AlertDialog alert = builder.create();
        		if (!((Activity) mContext).isFinishing())
        			alert.show();
				e.printStackTrace();
			}
		}
	};
	
	private String[] getKeys() {
	    // Both halves must be present; a single stored half counts as no credentials.
	    SharedPreferences prefs = getSharedPreferences("DROPBOX_PREFS", MODE_PRIVATE);
	    String key = prefs.getString("DB_ACCESS_KEY", null);
	    String secret = prefs.getString("DB_ACCESS_SECRET", null);
	    if (key != null && secret != null) {
	    	String[] ret = new String[2];
	    	ret[0] = key;
	    	ret[1] = secret;
	    	return ret;
	    } else {
	    	return null;
	    }
	}

	private void storeKeys(String key, String secret) {
	    SharedPreferences prefs = getSharedPreferences("DROPBOX_PREFS", MODE_PRIVATE);
	    Editor edit = prefs.edit();
	    edit.putString("DB_ACCESS_KEY", key);
	    edit.putString("DB_ACCESS_SECRET", secret);
	    // commit writes synchronously, so the keys are in place before setLoggedIn runs.
	    edit.commit();
	}

	private void clearKeys() {
	    SharedPreferences prefs = getSharedPreferences("DROPBOX_PREFS", MODE_PRIVATE);
	    Editor edit = prefs.edit();
	    // clear wipes every entry in DROPBOX_PREFS; the Editor applies clear before any put, so
	    // DB_LOGGED_IN=false survives in the same commit.
	    edit.clear();
	    edit.putBoolean("DB_LOGGED_IN", false);
	    edit.commit();
	}

	private void dropboxLogout() {
	    // Remove credentials from the session
	    mDropboxAPI.getSession().unlink();
	    // Clear our stored keys
	    clearKeys();
	    // Change UI state to display logged out version
		mConnectText.setTitle(getString(R.string.connect_dropbox));
		mDropboxDisplayName.setSummary(getString(R.string.dropbox_not_connected));
		mDropboxQuotaUsedSpace.setSummary(getString(R.string.dropbox_not_connected));
		mOpenAllanixFolder.setEnabled(false);
	    mDropboxLoggedIn = false;
	    Log.d(TAG, "Disconnect_Dropbox");
	    // Uses mTracker from onStart and sends mEventOpt as the event value.
	    mTracker.sendEvent("Storage", "Disconnect_Dropbox", "Storage_Dropbox", mEventOpt);
	}

	private AndroidAuthSession buildSession() {
	    // The app key pair identifies the app to Dropbox; the access token pair, if any, comes
	    // from prefs.
	    AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	    AndroidAuthSession session;

	    String[] stored = getKeys();
	    if (stored != null) {
	        AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	        // With a stored pair the session starts linked; without one it must be authenticated
	        // before use.
	        session = new AndroidAuthSession(appKeyPair, CommonUtilities.DB_ACCESS_TYPE, accessToken);
	    } else {
	        session = new AndroidAuthSession(appKeyPair, CommonUtilities.DB_ACCESS_TYPE);
	    }

	    return session;
	}
	
	private void setLoggedIn(boolean loggedIn) {
		SharedPreferences preferences = getSharedPreferences("DROPBOX_PREFS",  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean("DB_LOGGED_IN", loggedIn);
	    editor.commit();
	    // Updates the stored flag and the field together.
	    mDropboxLoggedIn = loggedIn;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, including the tutorial's 0, is passed on to the active Facebook
		// session, if there is one, for example results of the permission request in getAccounts.
		switch (requestCode) {
		  case CommonUtilities.SETTINGS:
		    if (resultCode == Activity.RESULT_OK) {
		      	DropboxGetAccountInfo dropboxGetAccountInfo = new DropboxGetAccountInfo(SettingsActivity.this, mDropboxAPI);
				dropboxGetAccountInfo.execute();
		      	mConnectText.setTitle(getString(R.string.disconnect_dropbox));
		      	mOpenAllanixFolder.setEnabled(true);
		    }
		    break;
		  default:
		    super.onActivityResult(requestCode, resultCode, data);
		    if (Session.getActiveSession() != null)
		    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    AndroidAuthSession session = mDropboxAPI.getSession();
	    // True after returning from startAuthentication with a granted login.
	    if (session.authenticationSuccessful()) {
	        try {
                // Completes authentication and sets the access token on the session
                session.finishAuthentication();

                TokenPair tokens = session.getAccessTokenPair();
                // Saves the new pair so buildSession can restore the link next time.
                storeKeys(tokens.key, tokens.secret);
                setLoggedIn(true);
                
                DropboxGetAccountInfo dropboxGetAccountInfo = new DropboxGetAccountInfo(this, mDropboxAPI);
                dropboxGetAccountInfo.execute();
            	mConnectText.setTitle(getString(R.string.disconnect_dropbox));
                mOpenAllanixFolder.setEnabled(true);
            } catch (IllegalStateException e) {
                Toast toast = Toast.makeText(SettingsActivity.this, "Couldn't authenticate with Dropbox:" +
                        e.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
	    } else if (session.isLinked()){
	        setLoggedIn(true);
	        mConnectText.setTitle(getString(R.string.disconnect_dropbox));
            mOpenAllanixFolder.setEnabled(true);
	    } else {
	    	mConnectText.setTitle(getString(R.string.connect_dropbox));
	    	mDropboxDisplayName.setSummary(getString(R.string.dropbox_not_connected));
			mDropboxQuotaUsedSpace.setSummary(getString(R.string.dropbox_not_connected));
			mOpenAllanixFolder.setEnabled(false);
	        // Not linked: the flag goes off and every DROPBOX_PREFS entry is removed.
	        setLoggedIn(false);
	        clearKeys();
	    }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Starts Analytics tracking for this screen and fetches the tracker used for events.
	    EasyTracker.getInstance().activityStart(this);
	    mTracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Shared by the permission request and both account-switch session opens.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * A no-op callback: session state changes after opening or after permission requests cause no
	 * UI change here.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {}

     }
	
}
