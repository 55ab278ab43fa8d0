/*
 * Robolectric tests that drive ChatActivity against a real XMPPService binding and the app's
 * content provider, checking what a conversation stores and what it shows. setUp signs in and
 * binds a freshly created service. Each test then opens a chat through chat(), acts on its views,
 * and polls with Support.waitFor until the provider rows or the list adapter reach the expected
 * state. rows() reads stored body=status pairs straight from the provider, while texts() reads
 * what the list adapter renders, so stored and displayed state can be checked separately. ok()
 * calls the server as the other user to set up blocking, and nonce keeps message bodies distinct
 * between runs.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Application context, set in setUp; every provider query in the helpers goes through its
	 * content resolver.
	 */
	private Context app;
	/**
	 * Current nanoTime in base 36, e.g. 1234567 gives "qglj"; JUnit builds a new instance per
	 * test, so each test's bodies carry their own suffix and can't match rows left by another run.
	 */
	private final String nonce = Long.toString(System.nanoTime(), 36);

	@Before
	public void setUp() {
		// Sign-in comes first, then a created (not started) XMPPService is handed to Support.bind,
		// so the chat has a service to send through.
		Support.signIn();
		app = RuntimeEnvironment.getApplication();
		Support.bind(Robolectric.buildService(XMPPService.class).create().get());
	}

	// Opened from a notification, the chat fetches Ben's new message and shows it with my history, read;
	// markup in it shows as typed.
	@Test
	public void opensChatAndReadsHistory() throws Exception {
		// Stored with status 1 before the chat opens, so it is expected as the first row of the
		// list.
		Support.store(Support.BEN, "earlier " + nonce, 1);
		// Tags, entities and a bare "<" in the body; the test later looks for this exact string in
		// the rendered list, so the markup must not be interpreted.
		String body = "from Ben " + nonce + " it's <b>1</b> < 2 & <img src='a.png'>";
		// Sent as the other user directly to the server, so the message exists only there until
		// GetInboxService fetches it.
		ok("send_message", "access_token", "ALX-100002", "from_user_id", Support.BEN, "to_user_id", Support.ANA, "body", body);
		// A non-zero notificationId marks the chat as opened from a notification; the next
		// assertion expects that to start GetInboxService.
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 1);
		assertEquals(GetInboxService.class.getName(), shadowOf(chat.getApplication()).getNextStartedService().getComponent().getClassName());
		// ChatActivity is made the top screen before the fetch, because unread counting depends on
		// which screen is on top.
		Support.top(new ComponentName(app, ChatActivity.class));
		// Robolectric only records started services, so the fetch is run here by hand with start
		// id 1.
		ServiceController<GetInboxService> service = Robolectric.buildService(GetInboxService.class).create().startCommand(0, 1);
		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		Support.waitFor(() -> texts(list).contains(body));
		assertEquals("earlier " + nonce, texts(list).get(0));
		// A fresh view for the received row: it has no status view, only a non-empty time.
		View received = list.getAdapter().getView(texts(list).indexOf(body), null, list);
		assertNull(received.findViewById(R.id.status));
		assertFalse(((TextView) received.findViewById(R.id.time)).getText().toString().isEmpty());
		// The count drops to 0 only once the fetched message is marked read.
		Support.waitFor(() -> unread(Support.BEN) == 0);
		service.destroy();
	}

	// An empty message is not sent; a text goes out pending (0) and turns sent (1).
	@Test
	public void sendsTextToAllanixUser() throws Exception {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		// Send with an empty field; nothing may be stored.
		chat.findViewById(R.id.sendButton).performClick();
		assertTrue(rows(Support.BEN).isEmpty());
		send(chat, "hello " + nonce);
		// The field is cleared after a send.
		assertEquals("", ((EditText) chat.findViewById(R.id.message_text)).getText().toString());
		// The row is stored with status 0 before the server has answered.
		assertEquals(Arrays.asList("hello " + nonce + "=0"), rows(Support.BEN));
		// Polls until the server reply turns the same row to status 1.
		Support.waitFor(() -> rows(Support.BEN).equals(Arrays.asList("hello " + nonce + "=1")));
	}

	// Ben blocked me -> error 200 dialog and status 3; after the unblock, Try again resends it.
	@Test
	public void blockedRecipientThenRetry() throws Exception {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		// The other user blocks the signed-in one on the server before the send.
		ok("block_user", "access_token", "ALX-100002", "blocker_user_id", Support.BEN, "blocked_user_id", Support.ANA);
		// The unblock sits in finally so a failed wait doesn't leave the server-side block for
		// later tests.
		try {
			send(chat, "blocked " + nonce);
			Support.waitFor(() -> rows(Support.BEN).equals(Arrays.asList("blocked " + nonce + "=3")));
		} finally {
			ok("unblock_user", "access_token", "ALX-100002", "blocker_user_id", Support.BEN, "blocked_user_id", Support.ANA);
		}
		// The refusal raises a dialog carrying the blocked-recipient message; clicking its
		// positive button dismisses it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.user_does_not_accept_incoming_messages), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		// The list's loader reloads after the provider has the status.
		Support.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.alertButton).getVisibility() == View.VISIBLE);
		// Row 0 is the only message; its alert button opens the retry confirmation.
		list.getAdapter().getView(0, null, list).findViewById(R.id.alertButton).performClick();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.alert_message), shadowOf(retry).getMessage().toString());
		// The resend happens after the unblock, so it now ends with status 1.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Support.waitFor(() -> rows(Support.BEN).equals(Arrays.asList("blocked " + nonce + "=1")));
	}

	// A refusal that arrives after the chat was closed is stored, with no dialog on the closed screen.
	@Test
	public void blockedAfterLeaving() throws Exception {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		ok("block_user", "access_token", "ALX-100002", "blocker_user_id", Support.BEN, "blocked_user_id", Support.ANA);
		try {
			send(chat, "left " + nonce);
			// The activity is finished before the server reply arrives.
			chat.finish();
			Support.waitFor(() -> rows(Support.BEN).equals(Arrays.asList("left " + nonce + "=3")));
		} finally {
			ok("unblock_user", "access_token", "ALX-100002", "blocker_user_id", Support.BEN, "blocked_user_id", Support.ANA);
		}
		// Robolectric clears the latest-dialog record between tests, so null means no dialog was
		// shown in this test at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// To a Facebook-only friend the message goes through the server with to_user_id "" and her fb id.
	@Test
	public void sendsToFacebookOnlyFriend() throws Exception {
		// A Facebook-only friend is keyed "FACEBOOK_" plus the fb id, with chat_on 1.
		ChatActivity chat = chat("FACEBOOK_100003", "100003", "CLEO PARK", 1, 0);
		send(chat, "to Cleo " + nonce);
		Support.waitFor(() -> rows("FACEBOOK_100003").equals(Arrays.asList("to Cleo " + nonce + "=1")));
	}

	// The footer grid inserts emoticons at the cursor, backspace removes one, they go out as :code: and show as images.
	@Test
	public void insertsAndSendsEmoticons() throws Exception {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		// Opens the emoticon pager; its grid is built later, hence the wait for grid() to find
		// one.
		chat.findViewById(R.id.emoticonsButton).performClick();
		View footer = chat.findViewById(R.id.emoticons_pager);
		assertTrue(footer.isShown());
		Support.waitFor(() -> grid((ViewGroup) footer) != null);
		GridView grid = grid((ViewGroup) footer);
		EditText text = (EditText) chat.findViewById(R.id.message_text);
		// An emoticon enters the field as one U+FFFC object replacement character, the character
		// an image span covers.
		emoticon(grid, ":smile:");
		assertEquals("\uFFFC", text.getText().toString());
		((TabHost) chat.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// Tab 5 acts as backspace: the single emoticon is removed, leaving empty text.
		assertEquals("", text.getText().toString());
		emoticon(grid, ":smile:");
		// Cursor moved to 0 so the next emoticon lands before the smile, giving ":+1::smile:".
		text.setSelection(0);
		emoticon(grid, ":+1:");
		chat.findViewById(R.id.sendButton).performClick();
		// Stored as the emoticon codes in text order, status 0.
		assertEquals(Arrays.asList(":+1::smile:=0"), rows(Support.BEN));
		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		Support.waitFor(() -> list.getAdapter().getCount() == 1);
		Spanned shown = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.body)).getText();
		// Each code renders back as one image character, two in all.
		assertEquals("\uFFFC\uFFFC", shown.toString());
		Support.waitFor(() -> rows(Support.BEN).equals(Arrays.asList(":+1::smile:=1")));
		// Re-created after its process was killed, the picker's second page still inserts set 2.
		Bundle state = new Bundle();
		// Saves the state as the system would before killing the process; the activity is rebuilt
		// from the same intent and that bundle.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(chat, state);
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup(state).get();
		// Fragment 1 is the picker's second page; its first cell must insert the first icon of set
		// 2.
		GridView second = (GridView) again.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.emoticons_grid);
		second.getAdapter().getView(0, null, second).performClick();
		text = (EditText) again.findViewById(R.id.message_text);
		// The inserted span's source names the image file.
		assertEquals("dog.png", text.getText().getSpans(0, 1, ImageSpan.class)[0].getSource());
	}

	// Tapping a balloon -> Delete removes that message; the preview falls back to the one before, even within one second.
	@Test
	public void deletesOneMessage() {
		// Three messages stored with status 0, in order.
		Support.store(Support.BEN, "first " + nonce, 0);
		Support.store(Support.BEN, "second " + nonce, 0);
		Support.store(Support.BEN, "third " + nonce, 0);
		// The three server replies arrive together: one status update stamps them all with the same second.
		ContentValues sent = new ContentValues();
		sent.put("status", 1);
		// A single update marks every message of the conversation sent at once.
		app.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, sent, "conversation_id = ?", new String[] { Support.BEN });
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		Support.waitFor(() -> list.getAdapter().getCount() == 3);
		// Position 2 is the third message; tapping its balloon opens a menu whose first item is
		// Delete.
		list.getAdapter().getView(2, null, list).findViewById(R.id.balloon).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.delete), shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		Support.waitFor(() -> list.getAdapter().getCount() == 2);
		// Only the first two rows remain, both status 1.
		assertEquals(Arrays.asList("first " + nonce + "=1", "second " + nonce + "=1"), rows(Support.BEN));
		// The conversation's last_message must fall back to the second body although all three
		// share one timestamp.
		Cursor c = app.getContentResolver().query(AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI,
				new String[] { "last_message" }, "_id = ?", new String[] { Support.BEN }, null);
		assertTrue(c.moveToFirst());
		assertEquals("second " + nonce, c.getString(0));
		c.close();
	}

	// The avatar opens the profile panel (Facebook profile link); an upward fling closes it.
	@Test
	public void showsProfilePanel() {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		// The avatar lives in the action bar's custom view, not in the content layout.
		View avatar = chat.getSupportActionBar().getCustomView().findViewById(R.id.userPicture);
		avatar.performClick();
		Support.waitFor(() -> chat.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof UserInfoFragment);
		View panel = chat.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals("BEN COSTA", ((TextView) panel.findViewById(R.id.userName)).getText().toString());
		// While the panel is open the avatar is disabled and the header line hidden.
		assertFalse(avatar.isEnabled());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.headerLine).getVisibility());
		// The Facebook button starts a VIEW intent whose data is the mobile profile address built
		// from fb id 100002.
		panel.findViewById(R.id.facebookButton).performClick();
		Intent browser = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.facebook.com/100002", browser.getDataString());

		// The touch listener sits on the panel's root, the parent of the name view.
		View root = (View) panel.findViewById(R.id.userName).getParent();
		View.OnTouchListener touch = shadowOf(root).getOnTouchListener();
		// Synthetic gesture: down at y 600, move to 400, up at 100 within 20 ms, a 500 px upward
		// fling that must close the panel.
		long t = SystemClock.uptimeMillis();
		touch.onTouch(root, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		touch.onTouch(root, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
		touch.onTouch(root, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(avatar.isEnabled());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.headerLine).getVisibility());
	}

	// Back with the emoticon footer open only closes it; the next Back, or the back button, leaves.
	@Test
	public void leavesChat() {
		ChatActivity chat = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		chat.findViewById(R.id.emoticonsButton).performClick();
		// The first Back only hides the footer and leaves the activity running.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(chat.findViewById(R.id.emoticons_pager).isShown());
		assertFalse(chat.isFinishing());
		// With the footer closed, the second Back finishes the activity.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());

		// A second chat checks the action bar's back button on its own.
		ChatActivity other = chat(Support.BEN, "100002", "BEN COSTA", 0, 0);
		other.getSupportActionBar().getCustomView().findViewById(R.id.backButton).performClick();
		assertTrue(other.isFinishing());
	}

	/**
	 * Intent with the extras ChatActivity reads; conversation_id and _id carry the same id,
	 * chat_on 1 marks a Facebook-only friend, and setup runs create through resume.
	 */
	private ChatActivity chat(String id, String fbId, String name, int chatOn, int notificationId) {
		Intent intent = new Intent(app, ChatActivity.class).putExtra("notificationId", notificationId)
				.putExtra("conversation_id", id).putExtra("_id", id).putExtra("fb_id", fbId).putExtra("fb_name", name)
				.putExtra("chat_on", chatOn);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static void send(ChatActivity chat, String body) {
		((EditText) chat.findViewById(R.id.message_text)).setText(body);
		chat.findViewById(R.id.sendButton).performClick();
	}

	// "body=status" of each message of the conversation, in list order.
	private List<String> rows(String conversation) {
		// Support.messages() with no sort order, so rows come in the provider's default order;
		// status is read as text, e.g. "hello qglj=0".
		Cursor c = app.getContentResolver().query(Support.messages(), null, "conversation_id = ?", new String[] { conversation }, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("body")) + "=" + c.getString(c.getColumnIndex("status")));
		}
		c.close();
		return rows;
	}

	/**
	 * Returns -1 when the conversation has no row, telling a missing conversation apart from zero
	 * unread.
	 */
	private int unread(String conversation) {
		Cursor c = app.getContentResolver().query(AllanixContentProvider.CONVERSATIONS_UNREAD_CONTENT_URI,
				new String[] { "unread" }, "_id = ?", new String[] { conversation }, null);
		int n = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return n;
	}

	/**
	 * Renders each position into a new view, so it reflects the adapter's data rather than what is
	 * on screen.
	 */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.body)).getText().toString());
		}
		return texts;
	}

	/**
	 * Depth-first search for the first GridView under the group; null while the pager has not
	 * populated, which callers poll on.
	 */
	private static GridView grid(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			GridView grid = child instanceof GridView ? (GridView) child
					: child instanceof ViewGroup ? grid((ViewGroup) child) : null;
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	// Taps the grid cell of an emoticon of set 1 (the first page).
	private static void emoticon(GridView grid, String code) {
		// Relies on the code being in EMOTICONS_SET_1 and on the first page's cells being ordered
		// like that array.
		int index = Arrays.asList(CommonUtilities.EMOTICONS_SET_1).indexOf(code);
		grid.getAdapter().getView(index, null, grid).performClick();
	}

	// A direct call to the AllaNix server (as another user) that must not fail.
	private static void ok(String endpoint, String... kv) {
		// The reply is the assertion message, so a failure shows what the server returned; any
		// "error" key in the text fails the test.
		String reply = Support.post(endpoint, kv);
		assertFalse(reply, reply.contains("\"error\""));
	}
}
