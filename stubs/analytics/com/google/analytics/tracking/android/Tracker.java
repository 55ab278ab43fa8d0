// Stands in for the Google Analytics v2 Tracker: logs each event and view with android.util.Log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(EasyTracker.TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void sendView(String appScreen) {
		Log.d(EasyTracker.TAG, "view " + appScreen);
	}
}
