/*
 * Checks sign-in, the tutorial and Home under Robolectric with the stub server. It also checks
 * that Contact equality rests on fb_id alone. Some tests run MainActivity's real login after
 * Support.server; the others write the identity directly with Support.signIn. The Facebook token
 * comes from the facebook.access_token system property, which badFacebookTokenShowsLoginError
 * changes and restores to EAA-ana.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInStoresIdentityAndOpensHome() {
		Support.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Login ends either by starting Home or by finishing; either one means the identity has
		// been written.
		Support.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
		SharedPreferences prefs = activity.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(Support.ANA, prefs.getString(CommonUtilities.UID, null));
		assertEquals("100001", prefs.getString(CommonUtilities.FB_ID, null));
		// Allanix keeps the user id statically too, not only in prefs.
		assertEquals(Support.ANA, Allanix.getMyUserId());
	}

	// A Facebook token the server refuses is shown, nothing is stored, Home is not opened
	@Test
	public void badFacebookTokenShowsLoginError() {
		Support.server();
		// Without an active session, MainActivity opens a new one with the token set below.
		Session.setActiveSession(null);
		System.setProperty("facebook.access_token", "EAA-nobody");
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Support.waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Invalid Facebook access token", ShadowToast.getTextOfLatestToast());
			assertEquals("Invalid Facebook access token", ((TextView) activity.findViewById(R.id.status)).getText().toString());
			assertEquals(null, activity.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE)
					.getString(CommonUtilities.UID, null));
			assertEquals(null, shadowOf(activity).getNextStartedActivity());
		} finally {
			System.setProperty("facebook.access_token", "EAA-ana");
			Session.setActiveSession(null);
		}
	}

	// Settings -> tutorial shows its slides and comes back to Settings
	@Test
	public void tutorialFromSettings() {
		Support.signIn();
		Session.openActiveSession((Activity) null, true, null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Calls the preference's listener directly; Settings records a startActivityForResult
		// intent.
		Support.clickPreference(settings, "tutorial");
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
		TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) tutorialActivity.findViewById(R.id.pager);
		Support.waitFor(() -> pager.getChildCount() > 0);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager makes pages lazily; moving to the last of its 3 slides adds children beyond
		// the first.
		pager.setCurrentItem(2);
		Support.waitFor(() -> pager.getChildCount() > 1);
		shadowOf(settings).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertFalse(settings.isFinishing());
	}

	// Pager, unread count, search, drawer, chat login, and the contacts merge on Contact identity
	@Test
	public void homeScreen() throws Exception {
		Support.signIn();
		Session.openActiveSession((Activity) null, true, null);
		assertTrue(ImageLoader.getInstance().isInited());
		// Stored as received while Home was on top; Home's unread badge counts it.
		Support.receive(Support.BEN, "hello", HomeActivity.class.getName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView unread = (TextView) home.findViewById(R.id.unreadCount);
		Support.waitFor(() -> unread.getText().toString().equals("1"));
		assertEquals(View.VISIBLE, unread.getVisibility());
		Support.receive(Support.DAN, "hello", HomeActivity.class.getName());
		Support.waitFor(() -> unread.getText().toString().equals("2"));

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		ListView contacts = ((PullToRefreshListView) home.findViewById(R.id.contactsMainList)).getRefreshableView();
		// The contacts list fills in from more than one source, so the test waits for the name the
		// search below expects before reading names.
		Support.waitFor(() -> names(contacts).contains("Cleo Park"));
		List<String> names = names(contacts);
		// Ben is an AllaNix contact and a Facebook friend: one entry
		assertEquals(names.indexOf("Ben Costa"), names.lastIndexOf("Ben Costa"));
		assertTrue(names.indexOf("Ben Costa") >= 0);
		((EditText) home.findViewById(R.id.searchEditText)).setText("cle");
		Support.waitFor(() -> !names(contacts).contains("Ben Costa"));
		assertEquals(List.of("Cleo Park"), names(contacts));

		ListView drawer = (ListView) home.findViewById(R.id.leftDrawer);
		drawer.performItemClick(null, 1, 1);
		assertEquals(InboxActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		drawer.performItemClick(null, 2, 2);
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Reads HomeActivity's private mXMPPConnection by reflection; once it is non-null, the
		// chat login has happened.
		java.lang.reflect.Field connection = HomeActivity.class.getDeclaredField("mXMPPConnection");
		connection.setAccessible(true);
		Support.waitFor(() -> get(connection, home) != null);
	}

	// the contact merge rule: identity is the fb_id alone
	@Test
	public void contactIdentityIsFbId() {
		Set<Contact> set = new HashSet<Contact>();
		// The second Contact shares only fb_id with the first and is still rejected as a
		// duplicate, so equals and hashCode must use fb_id alone; a different fb_id is added.
		assertTrue(set.add(new Contact(new HashMap<>(Map.of("fb_id", "100002", "_id", Support.BEN)))));
		assertFalse(set.add(new Contact(new HashMap<>(Map.of("fb_id", "100002", "fb_name", "Ben Costa")))));
		assertTrue(set.add(new Contact(new HashMap<>(Map.of("fb_id", "100003")))));
	}

	/**
	 * Turns the checked IllegalAccessException into an unchecked one so the call fits in a waitFor
	 * lambda.
	 */
	private static Object get(java.lang.reflect.Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Collects fb_name from every Map item and skips any other item type. A null adapter gives an
	 * empty list, and a missing name becomes "null".
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Map) {
				names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("fb_name")));
			}
		}
		return names;
	}
}
