// Stands in for the Facebook SDK 3.x Settings: publishInstallAsync only logs (nothing is reported).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.d("FacebookSettings", "publishInstallAsync " + applicationId);
	}
}
