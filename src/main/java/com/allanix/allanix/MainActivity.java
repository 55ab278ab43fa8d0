package com.allanix.allanix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Signs in with Facebook, logs in to AllaNix with the Facebook token, stores the
 * identity every screen reads from ALLANIX_PREFS, starts the chat service and opens Home. A
 * notification tap lands here too and is forwarded to the chat it belongs to.
 */
public class MainActivity extends SherlockFragmentActivity {

	private static final String TAG = "MainActivity";

	private TextView mStatus;
	private SharedPreferences mAllanixSharedPreferences;

	/**
	 * Stores the AllaNix identity from the login reply, then moves on. Any error is shown.
	 */
	final Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());

				if (jsonObject.has("error")) {
					showError(jsonObject.getJSONObject("error").getString("message"));
				} else {
					String uid = jsonObject.getString("id");
					String accessToken = jsonObject.getString("access_token");
					String fbId = jsonObject.getString("fb_id");
					String fbName = jsonObject.getString("fb_name");

					SharedPreferences.Editor editor = mAllanixSharedPreferences.edit();
					editor.putString(CommonUtilities.UID, uid);
					editor.putString(CommonUtilities.ACCESS_TOKEN, accessToken);
					editor.putString(CommonUtilities.FB_ID, fbId);
					editor.putString(CommonUtilities.FB_NAME, fbName);
					// On a page account the user token is kept, because Settings reopens it to
					// switch back and XMPPService logs in to the chat with it.
					if (!mAllanixSharedPreferences.getBoolean(CommonUtilities.FB_PAGE_LOGGED_IN, false)) {
						editor.putString(CommonUtilities.FB_ACCESS_TOKEN, msg.getData().getString("facebook_access_token"));
					}
					editor.commit();

					start();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showError(getString(R.string.an_error_occurred));
			}
		}
	};

	/**
	 * Acts on the first state change only, so later ones (e.g. new permissions asked by other
	 * screens) do not log in again.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			session.removeCallback(this);
			if (state.isOpened()) {
				onSessionOpened(session);
			} else {
				showError(exception != null ? exception.getMessage() : state.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mStatus = (TextView) findViewById(R.id.status);
		mAllanixSharedPreferences = getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, MODE_PRIVATE);

		// After an account switch Settings has already opened the session with the new token,
		// so that session is the one to log in with.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			onSessionOpened(session);
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// start() reads the extras of the latest tap.
		setIntent(intent);
	}

	private void onSessionOpened(Session session) {
		// A notification can only come after a login, so the stored identity is used as it is.
		if (isChatNotification() && mAllanixSharedPreferences.getString(CommonUtilities.UID, null) != null
				&& mAllanixSharedPreferences.getString(CommonUtilities.ACCESS_TOKEN, null) != null) {
			start();
		} else {
			login(session.getAccessToken());
		}
	}

	private void login(String facebookAccessToken) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("facebook_access_token", facebookAccessToken));

		JSONfunctions jfunctions = new JSONfunctions();
		jfunctions.execute(CommonUtilities.API_SERVER_URL + "login", nameValuePairs, null, loginHandler);
	}

	private boolean isChatNotification() {
		Bundle extras = getIntent().getExtras();
		return extras != null && extras.getInt("notificationId") != 0 && extras.getString("id") != null;
	}

	/**
	 * Opens the chat of a message notification over Home, or Home otherwise (including the chat
	 * service's own notification, which names no sender).
	 */
	private void start() {
		Allanix.setPrefs(mAllanixSharedPreferences.getString(CommonUtilities.UID, null),
				mAllanixSharedPreferences.getString(CommonUtilities.ACCESS_TOKEN, null),
				mAllanixSharedPreferences.getString(CommonUtilities.FB_ACCESS_TOKEN, null));

		startService(new Intent(this, XMPPService.class));

		if (isChatNotification()) {
			Bundle extras = getIntent().getExtras();
			Allanix.setPendingNotificationsCount(0);

			// The tap cleared the task, Home with it, and Home's inbox fetch. The fetch starts again
			// here; Home, opened beneath the chat, stops it when it goes. The chat gets no
			// notificationId, or it would stop the fetch as it closes, after Home has resumed.
			startService(new Intent(this, GetInboxService.class));

			// The notification uses its own key names; ChatActivity reads these.
			Bundle bundle = new Bundle();
			bundle.putString("conversation_id", extras.getString("conversation_id"));
			bundle.putString("_id", extras.getString("id"));
			bundle.putString("fb_id", extras.getString("facebookId"));
			bundle.putString("fb_name", extras.getString("name").toUpperCase(Locale.getDefault()));
			bundle.putInt("chat_on", extras.getInt("chat_on"));

			Intent intentChat = new Intent(this, ChatActivity.class);
			intentChat.putExtras(bundle);
			startActivities(new Intent[] { new Intent(this, HomeActivity.class), intentChat });
		} else {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}

	private void showError(String message) {
		mStatus.setText(message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
