/*
 * Drives the settings and blocking screens under Robolectric against the running stub server, and
 * checks both the widgets and the provider's users and messages rows. Each test signs in through
 * Support.signIn, then builds activities and acts on them through the private helpers. chatPanel
 * opens a chat's profile panel and returns its block toggle, and fails taps a toggle whose request
 * must be rejected. feedback and click drive SettingsActivity's preference list, and relaunch
 * follows the switch dialog through MainActivity on to Home. Block state lives on the server
 * across tests, so the @After method unblocks Support.BEN after every test.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Conversation id under which the feedback dialog stores its messages in the provider;
	 * feedback() and switchToPageAndBack count rows for it.
	 */
	private static final String FEEDBACK_TO = "5152002a6eb15500022f7923";
	/** A user the stub server does not know. */
	private static final String GHOST = "5000000000000000000ffffe";

	/**
	 * Uses the "ALX-" plus fb id token that Support.signIn stores. A block left on the server by
	 * one test would otherwise make Support.BEN's messages refused in the next one.
	 */
	@After
	public void leaveBenUnblocked() throws Exception {
		Support.api("unblock_user", "access_token", "ALX-100001", "blocker_user_id", Support.ANA, "blocked_user_id", Support.BEN);
	}

	// Block Ben from his chat's profile panel (the server then refuses his messages), unblock him there
	@Test
	public void blockAndUnblockFromChat() throws Exception {
		Support.signIn();
		Application app = RuntimeEnvironment.getApplication();
		// The row starts with blocked 0, which gives the chat a user row to read and gives
		// blocked() a known value to compare against.
		app.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, ben(0));
		ToggleButton block = chatPanel(Support.BEN, "100002", "BEN COSTA");
		assertFalse(block.isChecked());
		// The toggle flips at once on click, so the test waits on the provider row instead, which
		// changes only once the block has gone through.
		block.performClick();
		Support.waitFor(() -> blocked(Support.BEN) == 1);
		// Sends as Support.BEN with his own token. The refusal comes back as a JSON error object
		// rather than an HTTP failure, so api() parses it instead of throwing.
		JSONObject refused = Support.api("send_message", "access_token", "ALX-100002", "from_user_id", Support.BEN,
				"to_user_id", Support.ANA, "body", "refused");
		assertEquals(200, refused.getJSONObject("error").getInt("code"));
		block.performClick();
		Support.waitFor(() -> blocked(Support.BEN) == 0);
	}

	// A block or unblock the server fails (its reply to a user it does not know is no JSON object; an expired
	// token gets an error) sets the toggle back, sends no request the other way and leaves the row: in a chat's
	// panel, and in Blocked contacts
	@Test
	public void failedBlockAndUnblock() {
		Support.signIn();
		// The user row exists only locally, so the chat can open for it while the server cannot
		// act on that id.
		Support.user(GHOST, "1048574", "Ghost");
		// First pass: a failed block, starting from an unblocked row.
		fails(chatPanel(GHOST, "1048574", "GHOST"), GHOST);
		// Marks the row blocked directly, so the second pass from the same panel is a failed
		// unblock.
		ContentValues blocked = new ContentValues();
		blocked.put("blocked", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(AllanixContentProvider.USERS_CONTENT_URI, blocked, "_id = ?",
				new String[] { GHOST });
		fails(chatPanel(GHOST, "1048574", "GHOST"), GHOST);
		// The row just marked blocked is the only blocked one, hence exactly one child in the
		// list.
		BlockedContactsActivity activity = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.blockedContactsList);
		Support.waitFor(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Support.waitFor(() -> activity.findViewById(R.id.blockButton) != null);
		fails((ToggleButton) activity.findViewById(R.id.blockButton), GHOST);
		// Stores Support.BEN's row, then swaps in an expired token. This covers the second failure
		// path, an error reply instead of a reply that is not an object.
		Support.user(Support.BEN, "100002", "Ben Costa");
		// commit() writes synchronously, so the chat opened next already reads the expired token.
		activity.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CommonUtilities.ACCESS_TOKEN, "ALX-expired").commit();
		fails(chatPanel(Support.BEN, "100002", "BEN COSTA"), Support.BEN);
	}

	// Settings -> Blocked contacts lists Ben; unblocking him in his panel there empties the list
	@Test
	public void unblockFromBlockedList() throws Exception {
		Support.signIn();
		// Blocks on the server and inserts the row with blocked 1, so local and server state agree
		// before the list opens.
		Support.api("block_user", "access_token", "ALX-100001", "blocker_user_id", Support.ANA, "blocked_user_id", Support.BEN);
		Application app = RuntimeEnvironment.getApplication();
		app.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, ben(1));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// click() leaves the preference's intent recorded on the shadow, where
		// getNextStartedActivity picks it up.
		click(settings, "blocked_contacts");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		BlockedContactsActivity activity = Robolectric.buildActivity(BlockedContactsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.blockedContactsList);
		Support.waitFor(() -> list.getChildCount() == 1);
		// The row shows the name upper-cased, although the stored fb_name is mixed case.
		assertEquals("BEN COSTA", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());
		ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.userPicture);
		// Clearing the memory cache and rebinding row 0 forces a fresh image load. The ImageView
		// must then hold a placeholder drawable, not a cached bitmap.
		ImageLoader.getInstance().clearMemoryCache();
		list.getAdapter().getView(0, list.getChildAt(0), list);
		assertNotNull(picture.getDrawable()); // the placeholder while Ben's picture loads
		list.performItemClick(list.getChildAt(0), 0, 0);
		Support.waitFor(() -> activity.findViewById(R.id.blockButton) != null);
		ToggleButton block = (ToggleButton) activity.findViewById(R.id.blockButton);
		assertTrue(block.isChecked());
		block.performClick();
		// Waits on both the row and the adapter count, so the list is known to have requeried
		// after the unblock.
		Support.waitFor(() -> blocked(Support.BEN) == 0 && list.getAdapter().getCount() == 0);
	}

	// Settings from Home's drawer shows the account and version; feedback is sent, an empty one is not
	@Test
	public void openSettingsAndSendFeedback() {
		Support.signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView drawer = (ListView) home.findViewById(R.id.leftDrawer);
		// Drawer position 2 opens Settings; position 1 opens Inbox.
		drawer.performItemClick(null, 2, 2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("Ana Lima", settings.findPreference("user_name").getSummary());
		assertEquals("1.0", settings.findPreference("app_version").getSummary());
		// An empty comment stores no row, so the count stays 0.
		assertEquals(0, feedback(settings, ""));
		// The nanoTime suffix makes this body unique, so the row read back below is this send's.
		String body = "nice app " + System.nanoTime();
		assertEquals(1, feedback(settings, body));
		// Waiting for the comment_sent toast means the send has finished before the row's status
		// is read; status is then expected to be 1.
		Support.waitFor(() -> settings.getString(R.string.comment_sent).equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor c = messages(settings, FEEDBACK_TO)) {
			assertTrue(c.moveToFirst());
			assertEquals(body, c.getString(c.getColumnIndex("body")));
			assertEquals(1, c.getInt(c.getColumnIndex("status")));
		}
	}

	// Switch to the Facebook page (chooser of me/accounts), the app relaunches as the page, then back
	@Test
	public void switchToPageAndBack() {
		Support.signIn();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Opens a Facebook session so switch_user has one to ask for permissions on.
		Session.openActiveSession(settings, true, null);
		// A feedback row stored before the switch lets the test check afterwards that the switch
		// leaves no messages under FEEDBACK_TO.
		feedback(settings, "before the switch");
		click(settings, "switch_user"); // asks for manage_pages
		// After the permission request, the second click opens the chooser of pages, and item 0 is
		// picked from it.
		click(settings, "switch_user");
		Support.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		relaunch(settings);
		// The session now holds the page token, while FB_ACCESS_TOKEN in prefs keeps the user's
		// own token; that token is active again after switching back.
		assertEquals("EAA-page", Session.getActiveSession().getAccessToken());
		SharedPreferences prefs = settings.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("500000000000000000030d41", prefs.getString(CommonUtilities.UID, null));
		assertEquals("AllaNix Fans", prefs.getString(CommonUtilities.FB_NAME, null));
		assertEquals("EAA-ana", prefs.getString(CommonUtilities.FB_ACCESS_TOKEN, null));
		try (Cursor c = messages(settings, FEEDBACK_TO)) {
			assertEquals(0, c.getCount());
		}
		// A Settings built after the switch titles the preference switch_to_user_account. One
		// click then goes straight to the confirm dialog, with no chooser.
		SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(page.getString(R.string.switch_to_user_account), page.findPreference("switch_user").getTitle());
		click(page, "switch_user");
		relaunch(page);
		assertEquals("EAA-ana", Session.getActiveSession().getAccessToken());
		assertEquals(Support.ANA, prefs.getString(CommonUtilities.UID, null));
	}

	// The Facebook notifications checkbox is stored
	@Test
	public void facebookNotificationsCheckbox() {
		Support.signIn();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The checkbox starts checked and its value lives in the default shared preferences, not
		// in ALLANIX_PREFS_NAME.
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("fb_notifications");
		assertTrue(box.isChecked());
		click(settings, "fb_notifications");
		assertFalse(box.isChecked());
		// The read defaults to true, so false can only come from a stored value.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("fb_notifications", true));
	}

	// Back from the tutorial (started from Settings) with no Facebook session, as after the app was restarted
	@Test
	public void tutorialWithoutFacebookSession() {
		Support.signIn();
		// No active session, as after a restart.
		Session.setActiveSession(null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "tutorial");
		// Returns a cancelled result for the intent Settings started; Settings must stay open
		// rather than finish.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(settings.isFinishing());
	}

	// Opens the profile panel of the chat with this user, once the chat has read the user's row.
	private static ToggleButton chatPanel(String id, String fbId, String name) {
		// ChatActivity's bindService would otherwise get a null binder; this hands it a real
		// service's binder.
		Support.bind(Robolectric.buildService(XMPPService.class).get());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conversation_id", id)
				.putExtra("_id", id).putExtra("fb_id", fbId).putExtra("fb_name", name).putExtra("chat_on", 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// Loaders finishing means the chat has read the user row, so the panel opens with that
		// user's block state.
		Support.waitFor(() -> !chat.getSupportLoaderManager().hasRunningLoaders());
		// The picture in the action bar's custom view opens the profile panel holding the block
		// button.
		chat.getSupportActionBar().getCustomView().findViewById(R.id.userPicture).performClick();
		Support.waitFor(() -> chat.findViewById(R.id.blockButton) != null);
		return (ToggleButton) chat.findViewById(R.id.blockButton);
	}

	// Taps a toggle whose request fails: once its reply is in, and every request sent after it (they run in
	// turn), the toggle is as before and the user's row too.
	private static void fails(ToggleButton block, String id) {
		// Records the toggle and the row before the click, so both can be compared once the
		// request has failed.
		boolean checked = block.isChecked();
		int row = blocked(id);
		block.performClick();
		Support.waitFor(() -> block.isChecked() == checked);
		assertEquals(row, blocked(id));
		// execute() queues this empty task after any task the click started, and such tasks run
		// one at a time. Its finishing therefore means any request sent after the failure has also
		// run, so a late second flip would fail the last assert.
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		Support.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(checked, block.isChecked());
	}

	// Confirms the switch dialog; Settings relaunches the app, whose MainActivity logs in again.
	private static void relaunch(SettingsActivity settings) {
		// Confirms the dialog, then idles the looper so the click's posted work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Settings finishes and starts MainActivity. MainActivity logs in again and finishes after
		// starting HomeActivity.
		assertTrue(settings.isFinishing());
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Support.waitFor(main::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// Sends feedback through the send_comments dialog; returns how many rows it stored.
	private static int feedback(SettingsActivity settings, String body) {
		click(settings, "send_comments");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(body);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's positive-button work before the provider is queried.
		shadowOf(Looper.getMainLooper()).idle();
		// Counts every row for FEEDBACK_TO, not only this body's, so callers compare against the
		// running total.
		try (Cursor c = messages(settings, FEEDBACK_TO)) {
			return c.getCount();
		}
	}

	/**
	 * Finds each preference with this key in the list's adapter, then idles the looper.
	 * performItemClick goes through the preference screen's own item handling, which also runs
	 * default behaviour such as toggling a CheckBoxPreference. Support.clickPreference only calls
	 * the listener, and facebookNotificationsCheckbox depends on this fuller path.
	 */
	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Support.messages() narrows the provider to one-to-one chats with chatType=user.
	 */
	private static Cursor messages(Context context, String conversationId) {
		return context.getContentResolver().query(Support.messages(), null, "conversation_id = ?", new String[] { conversationId }, null);
	}

	/**
	 * Support.BEN's user row as a contact with chat_on 0 and the given blocked flag.
	 */
	private static ContentValues ben(int blocked) {
		ContentValues values = new ContentValues();
		values.put("_id", Support.BEN);
		values.put("fb_id", "100002");
		values.put("fb_name", "Ben Costa");
		values.put("contact", 1);
		values.put("chat_on", 0);
		values.put("blocked", blocked);
		return values;
	}

	private static int blocked(String id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI, null,
				"_id = ?", new String[] { id }, null)) {
			// Expects the row to exist; blocked() is called only for ids the test has stored.
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("blocked"));
		}
	}
}
