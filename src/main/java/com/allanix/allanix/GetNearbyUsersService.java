package com.allanix.allanix;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.lang.ref.WeakReference;

/**
 * While started, asks the Nearby page to fetch the nearby users from the server every few seconds.
 * The request is an AsyncTask, so it is posted on the main thread rather than run from a timer
 * thread.
 */
public class GetNearbyUsersService extends Service {

	private static final String TAG = "GetNearbyUsersService";
	private static final int INTERVAL = 5000;

	/**
	 * The fragment that shows the nearby users. It is set once in the fragment's onCreate but the
	 * service is stopped and started again each time the page is hidden and shown, so onDestroy
	 * must not clear it. The weak reference keeps a destroyed fragment from being held.
	 */
	private static WeakReference<NearbyFragment> NEARBY_FRAGMENT = new WeakReference<NearbyFragment>(null);

	private Handler mHandler = new Handler();

	private Runnable getNearbyUsersRunnable = new Runnable() {
		@Override
		public void run() {
			NearbyFragment fragment = NEARBY_FRAGMENT.get();
			if (fragment != null) {
				fragment.getNearbyUsers();
			}
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	static void setNearbyFragment(NearbyFragment fragment) {
		NEARBY_FRAGMENT = new WeakReference<NearbyFragment>(fragment);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while running only restarts the cycle, so there is one pending call at
		// a time.
		mHandler.removeCallbacks(getNearbyUsersRunnable);
		mHandler.post(getNearbyUsersRunnable);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(getNearbyUsersRunnable);
	}
}
