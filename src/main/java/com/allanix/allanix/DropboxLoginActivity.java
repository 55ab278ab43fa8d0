/*
 * Lets the user link a Dropbox account and records the outcome in a private preferences file. A
 * session is built from any stored token pair. The connect button starts authentication, and
 * onResume finishes it, saves the tokens and a logged-in flag, and returns RESULT_OK. If the
 * session is already linked on resume, the flag is set and HomeActivity opens instead; otherwise
 * stored state is cleared. Cancel and back both send an abandon event through the tracker that
 * onStart fetches, and cancel also wipes the stored state.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class DropboxLoginActivity extends Activity {

	final static private String TAG = "DropboxLoginActivity";
	// Change the following keys
	final static private String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String DB_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	final static private String DROPBOX_PREFS_NAME = "DROPBOX_PREFS";
	final static private String DB_ACCESS_KEY_NAME = "DB_ACCESS_KEY";
	final static private String DB_ACCESS_SECRET_NAME = "DB_ACCESS_SECRET";
	final static private String DB_LOGGED_IN = "DB_LOGGED_IN";
	
	final static private Session.AccessType DB_ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	private DropboxAPI<AndroidAuthSession> mDropboxApi;
	
	private Button mConnectButton;
	private Button mCancelButton;
    Tracker mTracker;
    /**
     * Zero, sent as the value of every analytics event this screen posts.
     */
    Long mEventOpt = (long) 0;
	/**
	 * Stays true until the first onPause, so onStart sends the request event only on the first
	 * start and not on the restart after authentication.
	 */
	private boolean mIsFirstTime = true;          
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dropbox);
        
        // Publish the app install to Facebook
        Settings.publishInstallAsync(this, getString(R.string.facebook_application_id));
        
        // We create a new AuthSession so that we can use the Dropbox API
        AndroidAuthSession session = buildSession();
        // Built here so that onResume, which follows onCreate, always has a session to inspect.
        mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
        Typeface typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/din_medium.ttf");
        
        mConnectButton = (Button) findViewById(R.id.connectButton);
        mConnectButton.setTypeface(typefaceMedium);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Start the remote authentication
		        AndroidAuthSession session = buildSession();
		        // Each tap builds a fresh session, reusing stored tokens if present; onResume
		        // later checks this same mDropboxApi session.
		        mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
				AndroidAuthSession httpSession = mDropboxApi.getSession();
				httpSession.startAuthentication(DropboxLoginActivity.this);
			}
		});
        
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mCancelButton.setTypeface(typefaceMedium);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // clearKeys then removes every entry of the same file, including the flag just
		        // written.
		        setLoggedIn(false);
				clearKeys();
				setResult(RESULT_CANCELED, null);
				Log.d(TAG, "Abandon_Dropbox");
	            mTracker.sendEvent("Storage", "Abandon_Dropbox",
	            		"Storage_Dropbox", mEventOpt);
				finish();
			}
		});
        
        // The buttons stay disabled until onResume has checked the session, so authentication
        // cannot start before that check.
        disableButtons();
	}
	
	@Override
	public void onBackPressed() {
		// Unlike cancel, back leaves stored keys and the flag untouched and sets no result, so the
		// caller gets the default RESULT_CANCELED.
		Log.d(TAG, "Abandon_Dropbox");
        mTracker.sendEvent("Storage", "Abandon_Dropbox",
        		"Storage_Dropbox", mEventOpt);
		finish();
	}
		
	/**
     * Shows keeping the access keys returned from Trusted Authenticator in a local
     * store, rather than storing user name & password, and re-authenticating each
     * time (which is not to be done, ever).
     */
    private String[] getKeys() {
        // Null unless both key and secret are stored, so a pair with one half missing counts as
        // none.
        String[] ret = null;
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, MODE_PRIVATE);
        String key = prefs.getString(DB_ACCESS_KEY_NAME, null);
        String secret = prefs.getString(DB_ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
        	ret = new String[2];
        	ret[0] = key;
        	ret[1] = secret;
        } 
        return ret;
    }
    
    private void storeKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(DB_ACCESS_KEY_NAME, key);
        edit.putString(DB_ACCESS_SECRET_NAME, secret);
        // commit writes synchronously, so the values are saved before onResume calls finish.
        edit.commit();
    }
    
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Clears every entry of the file, not just the two key entries, so DB_LOGGED_IN is removed
        // too.
        edit.clear();
        edit.commit();
    }
    
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(DB_APP_KEY, DB_APP_SECRET);
        AndroidAuthSession session;
        
        String[] stored = getKeys();
        if (stored != null) {
            // A session made with stored tokens starts linked, which onResume reads through
            // isLinked to skip the login screen.
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, DB_ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, DB_ACCESS_TYPE);
        }
        
        return session;
    }
    
    private void setLoggedIn(boolean loggedIn) {
    	SharedPreferences dropboxSharedPreferences = getSharedPreferences(DROPBOX_PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor edit = dropboxSharedPreferences.edit();
    	edit.putBoolean(DB_LOGGED_IN, loggedIn);
    	edit.commit();
    }
    
    private void disableButtons() {
    	mConnectButton.setEnabled(false);
    	mCancelButton.setEnabled(false);
    }
    
    private void enableButtons() {
    	mConnectButton.setEnabled(true);
    	mCancelButton.setEnabled(true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        AndroidAuthSession session = mDropboxApi.getSession();
        
        // The next part must be inserted in the onResume() method of the
        // activity from which session.startAuthentication() was called, so
        // that Dropbox authentication completes properly.
        if (session.authenticationSuccessful()) {
            // A failure here surfaces as IllegalStateException, shown as a toast; the screen then
            // stays open with its buttons enabled.
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();
                // Store it locally in our app for later use
                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret);
                setLoggedIn(true);
                setResult(RESULT_OK, null);
                Log.d(TAG, "Success_Dropbox");
	            mTracker.sendEvent("Storage", "Request_Dropbox",
	            		"Success_Dropbox", mEventOpt);
                finish();
            } catch (IllegalStateException e) {
                Toast toast = Toast.makeText(DropboxLoginActivity.this, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
        	// Also reached on the first resume after onCreate: a session built from stored tokens
        	// is linked, so a returning user goes straight to HomeActivity without a result being
        	// set.
        	if (session.isLinked()) {
        		setLoggedIn(true);
        		Intent intent = new Intent(DropboxLoginActivity.this, HomeActivity.class);
        		startActivity(intent);
        		finish();
        	} else {
        		// Neither just authenticated nor linked, so leftover state is dropped and the next
        		// buildSession starts unlinked.
        		setLoggedIn(false);
        		clearKeys();
        	}
        }
        // Runs on every branch, including those that have already called finish.
        enableButtons();
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      // Google Analytics
      EasyTracker.getInstance().setContext(this);
      // mTracker is first assigned here; the cancel, back and onResume handlers use it, relying on
      // onStart running before them.
      mTracker = EasyTracker.getTracker();
      // Record first time requesting for Dropbox
      if (mIsFirstTime == true) {
		  Log.d(TAG, "Request_Dropbox");	            
          mTracker.sendEvent("Storage", "Request_Dropbox",
        		  "Storage_Dropbox", mEventOpt);
      }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	mIsFirstTime = false;
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
		
}
