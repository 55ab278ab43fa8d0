// Stands in for the Google Analytics v2 EasyTracker: a singleton that logs activity starts and stops
// with android.util.Log and hands out the one logging Tracker. Nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	static final String TAG = "EasyTracker";
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
