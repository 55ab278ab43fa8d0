/*
 * Starts XMPPService on every broadcast this receiver gets, without looking at the intent's
 * action.
 */
package com.allanix.allanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, XMPPService.class);
        context.startService(i);
	}
}
