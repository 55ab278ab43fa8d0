package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dropbox.client2.android.AndroidAuthSession;

@RunWith(RobolectricTestRunner.class)
public class DropboxSettingsTest {

	@org.junit.After
	public void unlink() {
		new AndroidAuthSession(null, null).unlink();
	}

	// 36, 48: link from Settings; the account name and quota show after the return
	@Test
	public void linkFromSettings() {
		Support.signIn();
		new AndroidAuthSession(null, null).unlink();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertEquals(settings.getString(R.string.dropbox_not_connected), pref(settings, "db_user_name").getSummary());
		click(settings, "connect_dropbox");
		Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
		controller.pause();
		ActivityController<DropboxLoginActivity> loginController = Robolectric.buildActivity(DropboxLoginActivity.class, login).setup();
		loginController.get().findViewById(R.id.connectButton).performClick();
		loginController.pause().resume();
		assertTrue(loginController.get().isFinishing());
		shadowOf(settings).receiveResult(login, shadowOf(loginController.get()).getResultCode(), null);
		controller.resume();
		Support.waitFor(() -> "me".equals(pref(settings, "db_user_name").getSummary()));
		assertTrue(prefs().getBoolean("DB_LOGGED_IN", false));
		assertEquals("me", prefs().getString("DB_ACCESS_KEY", null));
		assertEquals(settings.getString(R.string.disconnect_dropbox), pref(settings, "connect_dropbox").getTitle());
		assertTrue(pref(settings, "space_used").getSummary().toString().endsWith(" GB of 2.00 GB"));
	}

	// 36: cancel on the login screen leaves Dropbox unlinked
	@Test
	public void cancelLogin() {
		Support.signIn();
		new AndroidAuthSession(null, null).unlink();
		ActivityController<DropboxLoginActivity> login = Robolectric.buildActivity(DropboxLoginActivity.class).setup();
		login.get().findViewById(R.id.cancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
		assertFalse(prefs().contains("DB_ACCESS_KEY"));
	}

	// 46: open the AllaNix folder (made when missing)
	@Test
	public void openAllanixFolder() {
		Support.signIn();
		DropboxBrowseTest.link(RuntimeEnvironment.getApplication());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "open_allanix_folder");
		Support.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("/AllaNix", intent.getStringExtra("rootPath"));
		assertEquals(2, intent.getIntExtra("dropboxAccessMode", 0));
		assertTrue(new File(System.getProperty("dropbox.root", "target/dropbox"), "me/AllaNix").isDirectory());
	}

	// 49: disconnect
	@Test
	public void disconnect() {
		Support.signIn();
		DropboxBrowseTest.link(RuntimeEnvironment.getApplication());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		click(settings, "connect_dropbox");
		assertFalse(prefs().getBoolean("DB_LOGGED_IN", true));
		assertFalse(prefs().contains("DB_ACCESS_KEY"));
		controller.pause().resume();
		assertEquals(settings.getString(R.string.connect_dropbox), pref(settings, "connect_dropbox").getTitle());
		assertFalse(pref(settings, "open_allanix_folder").isEnabled());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DROPBOX_PREFS", 0);
	}

	@SuppressWarnings("deprecation")
	private static Preference pref(SettingsActivity settings, String key) {
		return settings.findPreference(key);
	}

	private static void click(SettingsActivity settings, String key) {
		Preference p = pref(settings, key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}
}
