/*
 * Robolectric tests of the inbox screen. setUp signs in through Support.signIn() before each test.
 * The first two tests then seed users and messages into AllanixContentProvider and build
 * InboxActivity, waiting for its list to load before checking rows, the intent a tap starts, and
 * the context-menu delete. Messages go in through the provider's messages URI, tagged with a
 * "sender" query parameter and optionally "topActivityName", the way the app stores them.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	private static final String DAN_SAYS = "hello it's <b>1</b> < 2 & <img src='a.png'>";

	/**
	 * Set in setUp; message() uses it to reach the content resolver.
	 */
	private Context app;

	@Before
	public void setUp() {
		Support.signIn();
		app = RuntimeEnvironment.getApplication();
	}

	// The inbox lists the conversations (read and unread, emoticons drawn, markup as typed), a tap opens the chat
	// and the action bar's app icon closes the inbox.
	@Test
	public void listsConversationsAndOpensOne() {
		seed();
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.inboxList);
		// The list fills asynchronously, so wait until both seeded conversations are in it.
		Support.waitFor(() -> list.getCount() == 2);
		View ben = row(list, "Ben Costa");
		View dan = row(list, "Dan Ruiz");
		Spanned body = (Spanned) ((TextView) ben.findViewById(R.id.lastMessageBody)).getText();
		assertEquals("\uFFFC hi \uFFFC", body.toString());
		// Ben's row holds my own message, so it has no unread badge. INVISIBLE keeps the badge's
		// space in the row.
		assertEquals(View.INVISIBLE, ben.findViewById(R.id.unreadMessages).getVisibility());
		// Dan's message came from the other side while Home was on top, so it counts as one
		// unread.
		assertEquals(View.VISIBLE, dan.findViewById(R.id.unreadMessages).getVisibility());
		assertEquals("1", ((TextView) dan.findViewById(R.id.unreadMessages)).getText().toString());
		assertEquals(DAN_SAYS, ((TextView) dan.findViewById(R.id.lastMessageBody)).getText().toString());
		assertEquals(View.GONE, inbox.findViewById(R.id.inboxListEmpty).getVisibility());

		int position = list.getPositionForView(ben);
		list.performItemClick(ben, position, list.getItemIdAtPosition(position));
		Intent chat = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(Support.BEN, chat.getStringExtra("conversation_id"));
		assertEquals(Support.BEN, chat.getStringExtra("_id"));
		assertEquals("100002", chat.getStringExtra("fb_id"));
		// The chat receives the name upper-cased, although the row shows "Ben Costa".
		assertEquals("BEN COSTA", chat.getStringExtra("fb_name"));
		assertEquals(0, chat.getIntExtra("chat_on", -1));
		assertEquals(0, chat.getIntExtra("notificationId", -1));

		// The android.R.id.home view may not take clicks itself, so climb to the first clickable
		// ancestor. checkedPerformClick also checks that the view can be clicked.
		View up = inbox.getWindow().getDecorView().findViewById(android.R.id.home);
		while (!up.isClickable()) {
			up = (View) up.getParent();
		}
		shadowOf(up).checkedPerformClick();
		assertTrue(inbox.isFinishing());
	}

	// Long-press -> Delete removes the conversation and its messages, locally only.
	@Test
	public void deletesConversationFromContextMenu() {
		seed();
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.inboxList);
		Support.waitFor(() -> list.getCount() == 2);
		row(list, "Dan Ruiz").performLongClick();
		// A long press opens an AlertDialog menu whose first item must be the Delete string.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(inbox.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Support.waitFor(() -> list.getCount() == 1);
		assertEquals("Ben Costa", ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
		// Only the deleted conversation's messages are gone; Ben's single message remains.
		assertEquals(0, Support.count(Support.messages(), "conversation_id = ?", Support.DAN));
		assertEquals(1, Support.count(Support.messages(), "conversation_id = ?", Support.BEN));
	}

	// With no conversation the empty view shows; its people button closes the inbox.
	@Test
	public void emptyInboxLeadsBackToPeople() {
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		// Nothing is seeded, so wait until the loaded adapter is empty.
		Support.waitFor(() -> ((ListView) inbox.findViewById(R.id.inboxList)).getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.inboxListEmpty).getVisibility());
		inbox.findViewById(R.id.peopleButton).performClick();
		assertTrue(inbox.isFinishing());
	}

	// A message I sent to Ben (emoticons as codes) and one Dan sent me while Home was on top.
	private void seed() {
		Support.user(Support.BEN, "100002", "Ben Costa");
		Support.user(Support.DAN, "100004", "Dan Ruiz");
		message("me", Support.ANA, Support.BEN, ":+1: hi :smile:", null);
		message("other", Support.DAN, Support.ANA, DAN_SAYS, HomeActivity.class.getName());
	}

	private void message(String sender, String from, String to, String body, String top) {
		ContentValues values = new ContentValues();
		values.put("author", from);
		values.put("from_user_id", from);
		values.put("to_user_id", to);
		values.put("body", body);
		values.put("status", 1);
		// The conversation id is the other party. Ana to Ben gives BEN, and Dan to Ana gives DAN.
		values.put("conversation_id", from.equals(Support.ANA) ? to : from);
		Uri.Builder uri = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon().appendQueryParameter("sender", sender);
		if (top != null) {
			uri.appendQueryParameter("topActivityName", top);
		}
		app.getContentResolver().insert(uri.build(), values);
	}

	/**
	 * Looks only at the rows currently laid out (child views) and throws AssertionError when no
	 * row shows this name.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.username)).getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
