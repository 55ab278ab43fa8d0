// Stands in for the Facebook SDK 3.x Session. No login screen: openActiveSession opens at once with
// the token of the system property facebook.access_token, openActiveSessionWithAccessToken with the
// given token; the token is checked by the Graph server only when a Request is sent. Requested
// permissions are granted at once. State changes reach the callbacks on the main Looper.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Session {
	private static final String TAG = "FacebookSession";
	private static final long DEFAULT_EXPIRY_MS = 60L * 24 * 3600 * 1000;
	private static Session activeSession;

	private String accessToken;
	private Date expirationDate;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens with the token of the system property facebook.access_token; allowLoginUI is ignored. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		String token = System.getProperty("facebook.access_token");
		Session session = new Session();
		session.addCallback(callback);
		setActiveSession(session);
		if (token == null || token.length() == 0) {
			session.changeState(SessionState.CLOSED_LOGIN_FAILED,
					new FacebookException("No access token (system property facebook.access_token)"));
		} else {
			session.open(token, null, null);
		}
		return session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
			StatusCallback callback) {
		Session session = new Session();
		session.addCallback(callback);
		setActiveSession(session);
		session.open(accessToken.token, accessToken.expires, accessToken.permissions);
		return session;
	}

	private void open(String token, Date expires, List<String> granted) {
		accessToken = token;
		expirationDate = expires != null ? expires : new Date(System.currentTimeMillis() + DEFAULT_EXPIRY_MS);
		if (granted != null) {
			permissions.addAll(granted);
		}
		changeState(SessionState.OPENED, null);
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized Date getExpirationDate() {
		return expirationDate;
	}

	public synchronized List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/** Grants the permissions at once, then reports OPENED_TOKEN_UPDATED. */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		SessionState current;
		synchronized (this) {
			current = state;
			for (String permission : newPermissionsRequest.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
		}
		Log.d(TAG, "permissions granted: " + newPermissionsRequest.permissions);
		if (current.isOpened()) {
			changeState(SessionState.OPENED_TOKEN_UPDATED, null);
		}
	}

	/** No login activity is ever started, so there is no result to handle. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void changeState(final SessionState newState, final Exception exception) {
		synchronized (this) {
			state = newState;
		}
		Log.d(TAG, "state " + newState + (exception != null ? " " + exception : ""));
		final List<StatusCallback> targets;
		synchronized (callbacks) {
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}
}
