/*
 * Robolectric tests of AllanixContentProvider through the content resolver: schema upgrade, unread
 * counts that depend on the screen on top, lookup of users stored without fb_id, re-keying a
 * placeholder user, and notifications for messages inserted with sender=facebook. Tests pass
 * context to the provider as query parameters such as topActivityName and sender on the URIs.
 * Results are read back one column at a time through value(), which returns null when no row
 * matches. Support helpers sign in and store or receive messages.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	/**
	 * Activity name passed as the top screen when none of the app's screens is on top.
	 */
	private static final String LAUNCHER = "com.android.launcher.Launcher";

	// A version 1 database is upgraded (author backfilled) and everyone is marked not nearby
	@Test
	public void upgradeAndResetNearby() {
		// Hand-built schema under the app's database file name, without the author or
		// last_message_direction columns.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("allanix.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE users (_id TEXT PRIMARY KEY, device_name TEXT, device_address TEXT, rssi INTEGER DEFAULT 0,"
				+ " fb_id TEXT, fb_name TEXT, active INTEGER DEFAULT 0, blocked INTEGER DEFAULT 0, contact INTEGER DEFAULT 0,"
				+ " chat_on INTEGER DEFAULT 0, last_update TEXT)");
		db.execSQL("CREATE TABLE conversations (_id TEXT PRIMARY KEY, unread INTEGER DEFAULT 0, last_message TEXT, last_date TEXT)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_user_id TEXT, to_user_id TEXT, body TEXT,"
				+ " file_icon TEXT, file_path TEXT, file_size TEXT, file_copy_ref TEXT, file_link TEXT, file_downloaded INTEGER DEFAULT 0,"
				+ " status TEXT, date TEXT, conversation_id TEXT)");
		// DAN starts active; after the upgrade the test expects active 0.
		db.execSQL("INSERT INTO users (_id, fb_id, fb_name, active) VALUES ('" + Support.DAN + "', '100004', 'Dan Ruiz', 1)");
		db.execSQL("INSERT INTO messages (from_user_id, to_user_id, body, conversation_id) VALUES ('" + Support.DAN + "', '"
				+ Support.ANA + "', 'old', '" + Support.DAN + "')");
		// Version 1 makes the next open of the helper run its upgrade path.
		db.setVersion(1);
		db.close();
		Support.signIn();
		assertEquals("0", value(AllanixContentProvider.USERS_CONTENT_URI, "active", "_id = ?", Support.DAN));
		assertEquals(Support.DAN, value(Support.messages(), "author", "conversation_id = ?", Support.DAN));
		// A message received after the upgrade leaves last_message_direction null.
		Support.receive(Support.DAN, "later", LAUNCHER);
		assertEquals(null, value(AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI, "last_message_direction", "_id = ?", Support.DAN));
	}

	// Unread counts follow the screen on top; reading the messages marks the conversation read
	@Test
	public void unreadFollowsScreenOnTop() {
		Support.signIn();
		// Received with the launcher and then with InboxActivity on top, both count: unread is 2.
		Support.receive(Support.BEN, "1", LAUNCHER);
		Support.receive(Support.BEN, "2", InboxActivity.class.getName());
		assertEquals("2", unread(Support.BEN));
		// With ChatActivity on top the third message is not counted.
		Support.receive(Support.BEN, "3", ChatActivity.class.getName());
		assertEquals("2", unread(Support.BEN));
		// Querying the conversation's messages (newest first) marks it read, so the count then
		// drops to 0.
		assertEquals("3", value(Support.messages(), "body", "conversation_id = ?", Support.BEN, "_id DESC"));
		assertEquals("0", unread(Support.BEN));
		// After a message from DAN under HomeActivity and a message of the signed-in user, unread
		// is 0 and last_message is that message.
		Support.receive(Support.DAN, "4", HomeActivity.class.getName());
		Support.store(Support.DAN, "mine", 1);
		assertEquals("0", unread(Support.DAN));
		assertEquals("mine", value(AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI, "last_message", "_id = ?", Support.DAN));
	}

	// A user stored without fb_id is looked up with get_user through JSONfunctions, also when the app
	// has no task; an unknown id stores nothing
	@Test
	public void unknownUserIsLookedUp() {
		Support.signIn();
		// Inserted without fb_id, which triggers an asynchronous get_user lookup; hence the wait.
		insertUser("5000000000000000000fffff", null);
		insertUser(Support.DAN, null);
		Support.waitFor(() -> value(AllanixContentProvider.USERS_CONTENT_URI, "fb_name", "_id = ?", Support.DAN) != null);
		assertEquals("Dan Ruiz", value(AllanixContentProvider.USERS_CONTENT_URI, "fb_name", "_id = ?", Support.DAN));
		assertEquals("100004", value(AllanixContentProvider.USERS_CONTENT_URI, "fb_id", "_id = ?", Support.DAN));
		// The unknown id's row is not kept after the lookup.
		assertEquals(null, value(AllanixContentProvider.USERS_CONTENT_URI, "_id", "_id = ?", "5000000000000000000fffff"));
	}

	// Re-keying Cleo's placeholder moves her messages and keeps her conversation in the inbox; the chat open with Ben stays with Ben
	@Test
	public void rekeyLeavesOtherChatAlone() {
		Support.signIn();
		Application app = RuntimeEnvironment.getApplication();
		// Placeholder user, fb id 100003, with one message stored under its placeholder id.
		insertUser("FACEBOOK_100003", "100003");
		Support.store("FACEBOOK_100003", "to Cleo", 1);
		Support.store(Support.BEN, "to Ben", 1);
		Support.bind(Robolectric.buildService(XMPPService.class).create().get());
		Intent intent = new Intent(app, ChatActivity.class).putExtra("conversation_id", Support.BEN).putExtra("_id", Support.BEN)
				.putExtra("fb_id", "100002").putExtra("fb_name", "BEN COSTA");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// Waits until the chat's list has loaded its message.
		Support.waitFor(() -> Support.bodies(chat).contains("to Ben"));

		ContentValues values = new ContentValues();
		values.put("_id", Support.CLEO);
		// The update URI carries the placeholder id in its path and ChatActivity as top screen.
		app.getContentResolver().update(Uri.parse(AllanixContentProvider.USERS_CONTENT_URI + "/FACEBOOK_100003").buildUpon()
				.appendQueryParameter("topActivityName", ChatActivity.class.getName()).build(), values, "_id = ?",
				new String[] { "FACEBOOK_100003" });
		// The messages now live under the new id, with to_user_id re-keyed too, and the
		// conversation still joins to the user's fb_name.
		assertEquals("to Cleo", value(Support.messages(), "body", "conversation_id = ?", Support.CLEO));
		assertEquals(Support.CLEO, value(Support.messages(), "to_user_id", "conversation_id = ?", Support.CLEO));
		assertEquals("Cleo Park", value(AllanixContentProvider.CONVERSATIONS_CONTENT_URI, "fb_name", "conversations._id = ?", Support.CLEO));
		// Polls for two seconds to let any reload reach the open chat, which must still show only
		// its own message.
		long end = System.currentTimeMillis() + 2000;
		Support.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(List.of("to Ben"), Support.bodies(chat));
	}

	// Facebook branch: a message from a stored Facebook sender is notified, also when the app has no task; an
	// unknown sender does not crash it
	@Test
	public void facebookMessageNotified() {
		Support.signIn();
		// A stored sender with fb id 100003, so its Facebook message can be matched to a user.
		Support.user(Support.CLEO, "100003", "Cleo Park");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		facebook("100003", "hi from Cleo");
		// The notification is posted under id 1 with the sender's name and body.
		Support.waitFor(() -> shadowOf(manager).getNotification(1) != null);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Cleo Park", shadowOf(notification).getContentTitle().toString());
		assertEquals("hi from Cleo", shadowOf(notification).getContentText().toString());
		assertEquals(Support.CLEO, value(Support.messages(), "from_user_id", "conversation_id = ?", Support.CLEO));
		// The launcher on top for the message from an fb id with no stored user; the notification
		// under id 1 must still be replaced and carry a content intent.
		Support.top(new ComponentName("com.android.launcher", LAUNCHER));
		facebook("100004", "hi from Dan");
		Support.waitFor(() -> shadowOf(manager).getNotification(1) != notification);
		assertFalse(shadowOf(manager).getNotification(1).contentIntent == null);
	}

	/**
	 * Inserts a message through the Facebook branch: sender=facebook plus sender and recipient fb
	 * ids, with the launcher as top screen.
	 */
	private static void facebook(String fromFbId, String body) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon()
				.appendQueryParameter("sender", "facebook").appendQueryParameter("fromFacebookUserId", fromFbId)
				.appendQueryParameter("toFacebookUserId", "100001").appendQueryParameter("topActivityName", LAUNCHER).build(), values);
	}

	/**
	 * With an fbId, a fixed fb_name and chat_on 1 are stored; without one, chat_on is 0 and
	 * fb_name is left for the lookup.
	 */
	private static void insertUser(String id, String fbId) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		if (fbId != null) {
			values.put("fb_id", fbId);
			values.put("fb_name", "Cleo Park");
		}
		values.put("chat_on", fbId != null ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
	}

	private static String unread(String id) {
		return value(AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI, "unread", "_id = ?", id);
	}

	private static String value(Uri uri, String column, String selection, String arg) {
		return value(uri, column, selection, arg, null);
	}

	// One column of the first row the provider returns, or null without a row
	private static String value(Uri uri, String column, String selection, String arg, String sortOrder) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, selection,
				new String[] { arg }, sortOrder);
		try {
			// Null when no row matches; the cursor is closed on both paths.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
