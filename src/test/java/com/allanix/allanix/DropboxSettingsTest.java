/*
 * Tests linking Dropbox from the Settings screen, cancelling the login screen, opening the AllaNix
 * folder and disconnecting. Link state is read back through the keys DB_LOGGED_IN and
 * DB_ACCESS_KEY in Support.dropboxPrefs and through the summaries, titles and enabled state of the
 * screen's preferences. The After hook unlinks, so every test begins from the state it sets
 * itself.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dropbox.client2.android.AndroidAuthSession;

@RunWith(RobolectricTestRunner.class)
public class DropboxSettingsTest {

	/**
	 * Runs after every test, so a link made here does not leak into the next test.
	 */
	@org.junit.After
	public void unlink() {
		new AndroidAuthSession(null, null).unlink();
	}

	// Link from Settings; the account name and quota show after the return
	@Test
	public void linkFromSettings() {
		Support.signIn();
		// Signed in but unlinked, so the summary below reads "not connected".
		new AndroidAuthSession(null, null).unlink();
		// The controller is kept so the login result can be delivered back to this screen.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertEquals(settings.getString(R.string.dropbox_not_connected), pref(settings, "db_user_name").getSummary());
		Support.clickPreference(settings, "connect_dropbox");
		Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The login activity is expected to be finishing once the login completes.
		assertTrue(Support.dropboxLogin(controller, login).isFinishing());
		// The account name reaches the summary asynchronously, so the test waits for it.
		Support.waitFor(() -> "me".equals(pref(settings, "db_user_name").getSummary()));
		assertTrue(Support.dropboxPrefs().getBoolean("DB_LOGGED_IN", false));
		assertEquals("me", Support.dropboxPrefs().getString("DB_ACCESS_KEY", null));
		assertEquals(settings.getString(R.string.disconnect_dropbox), pref(settings, "connect_dropbox").getTitle());
		// The used amount varies, so only the end of the quota text is fixed.
		assertTrue(pref(settings, "space_used").getSummary().toString().endsWith(" GB of 2.00 GB"));
	}

	// Cancel on the login screen leaves Dropbox unlinked
	@Test
	public void cancelLogin() {
		Support.signIn();
		new AndroidAuthSession(null, null).unlink();
		ActivityController<DropboxLoginActivity> login = Robolectric.buildActivity(DropboxLoginActivity.class).setup();
		login.get().findViewById(R.id.cancelButton).performClick();
		// The cancel must return RESULT_CANCELED and store no access key.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
		assertFalse(Support.dropboxPrefs().contains("DB_ACCESS_KEY"));
	}

	// Open the AllaNix folder (made when missing)
	@Test
	public void openAllanixFolder() {
		Support.signIn();
		// Links directly instead of through the login screen, since this test is about the folder.
		DropboxBrowseTest.link(RuntimeEnvironment.getApplication());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Support.clickPreference(settings, "open_allanix_folder");
		Support.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("/AllaNix", intent.getStringExtra("rootPath"));
		assertEquals(2, intent.getIntExtra("dropboxAccessMode", 0));
		// The folder did not need to exist beforehand; opening it creates it under the account's
		// directory.
		assertTrue(Support.dropbox("me/AllaNix").isDirectory());
	}

	// Disconnect
	@Test
	public void disconnect() {
		Support.signIn();
		DropboxBrowseTest.link(RuntimeEnvironment.getApplication());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// With a link in place, the same preference acts as disconnect.
		Support.clickPreference(settings, "connect_dropbox");
		// The default true makes this fail if the key is still set to true or has been removed.
		assertFalse(Support.dropboxPrefs().getBoolean("DB_LOGGED_IN", true));
		assertFalse(Support.dropboxPrefs().contains("DB_ACCESS_KEY"));
		// A pause and resume lets the screen refresh its preferences after the unlink.
		controller.pause().resume();
		assertEquals(settings.getString(R.string.connect_dropbox), pref(settings, "connect_dropbox").getTitle());
		assertFalse(pref(settings, "open_allanix_folder").isEnabled());
	}

	/**
	 * PreferenceActivity.findPreference is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static Preference pref(SettingsActivity settings, String key) {
		return settings.findPreference(key);
	}
}
