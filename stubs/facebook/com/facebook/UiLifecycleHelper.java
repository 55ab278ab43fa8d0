// Stands in for the Facebook SDK 3.x UiLifecycleHelper: keeps the activity's StatusCallback on the
// active Session while the activity is alive (and calls it with the current state on resume).
// No share dialog is ever presented here, so onActivityResult calls no FacebookDialog.Callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;
	private Session session;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		track();
	}

	public void onResume() {
		track();
		if (session != null && callback != null) {
			callback.call(session, session.getState(), null);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
		Session active = Session.getActiveSession();
		if (active != null) {
			active.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		untrack();
	}

	public void onDestroy() {
		untrack();
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}

	// Moves the callback to the active session when that has changed.
	private void track() {
		Session active = Session.getActiveSession();
		if (active != session) {
			untrack();
			session = active;
		}
		if (session != null && callback != null) {
			session.addCallback(callback);
		}
	}

	private void untrack() {
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
		session = null;
	}
}
