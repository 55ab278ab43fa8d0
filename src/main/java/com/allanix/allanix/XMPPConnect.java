/*
 * Connects to Facebook chat over XMPP on a background thread, logging in with the
 * X-FACEBOOK-PLATFORM SASL mechanism and the given credentials. It attaches a chat listener and
 * passes the connection to HomeActivity. The listener objects are built with the task and share
 * one MessageListener, so chats and their messages reach the same instance. On failure the
 * connection is closed and the activity is not called.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XMPPConnect extends AsyncTask<Void, Long, Boolean> {

	private static final String TAG = "XMPPConnect";

	private String mUsername, mPassword;
	private XMPPConnection mXMPPConnection;

	private HomeActivity mActivity;

	MessageListener messageListener = new MessageListener();
	ChatManagerImpl chatManagerImpl = new ChatManagerImpl(messageListener);
	ChatManagerListener chatManagerListener = new ChatManagerListener(messageListener, chatManagerImpl);
	PacketListener packetListener = new PacketListener();

	public XMPPConnect(Activity activity, String username, String password) {
		// The activity must be a HomeActivity, or this cast throws ClassCastException.
		mActivity = (HomeActivity) activity;
		mUsername = username;
		mPassword = password;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Boolean result = false;
		ConnectionConfiguration configuration = new ConnectionConfiguration("chat.facebook.com", 5222);
		configuration.setSASLAuthenticationEnabled (true);
		mXMPPConnection = new XMPPConnection(configuration);
		try{
			SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
			// Index 0 puts this mechanism first among the preferred SASL mechanisms.
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
			mXMPPConnection.connect();
			mXMPPConnection.login(mUsername, mPassword);
			ChatManager chatManager = mXMPPConnection.getChatManager();
			chatManager.addChatListener(chatManagerListener);
			result = true;
		}catch(XMPPException e){
			Log.d(TAG, "XMPPException");
			mXMPPConnection.disconnect();
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "result: " + result + " activity: " + mActivity);
		if(result){
			if(null != mActivity){
				// onPostExecute runs on the UI thread, and only a successful login hands the
				// connection on.
				mActivity.onTaskCompleted(mXMPPConnection);
			}
		}
	}

}
