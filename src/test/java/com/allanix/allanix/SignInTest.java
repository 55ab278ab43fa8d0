package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInStoresIdentityAndOpensHome() {
		Support.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Support.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
		SharedPreferences prefs = activity.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(Support.ANA, prefs.getString(CommonUtilities.UID, null));
		assertEquals("100001", prefs.getString(CommonUtilities.FB_ID, null));
		assertEquals(Support.ANA, Allanix.getMyUserId());
	}
}
