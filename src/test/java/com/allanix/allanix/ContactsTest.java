package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	// Ben (AllaNix) and Cleo (Facebook only) merged, sorted, with their badges; a failed friends request still
	// shows the list.
	@Test
	public void contactListMergesFriends() {
		HomeActivity home = home("EAA-ana");
		ListView list = contacts(home);
		assertEquals(List.of("BEN COSTA", "CLEO PARK"), names(list));
		View ben = list.getAdapter().getView(1, null, list);
		assertEquals("BEN COSTA", ((TextView) ben.findViewById(R.id.userName)).getText().toString());
		assertEquals(home.getResources().getColor(R.color.blueLight),
				((TextView) ben.findViewById(R.id.userName)).getCurrentTextColor());
		assertEquals(Support.BEN, Support.item(list, 1).get("_id"));
		assertFalse(Support.item(list, 2).containsKey("_id"));
		assertEquals(List.of(), names(contacts(home("EAA-nobody"))));
	}

	// A pull stores the server's contacts (contact=1) behind a progress dialog; with none on the server
	// (Cleo) the dialog still closes, on her Facebook friends.
	@Test
	public void pullRefreshesContacts() {
		Support.signIn(Support.CLEO, "100003", "EAA-cleo", "Cleo Park");
		HomeActivity cleo = open("EAA-cleo");
		refresh(cleo);
		assertEquals(List.of("ANA LIMA"), names(contacts(cleo)));

		HomeActivity home = home("EAA-ana");
		refresh(home);
		assertEquals(1, Support.count(AllanixContentProvider.USERS_CONTENT_URI, "_id = ? AND contact = 1", Support.BEN));
		assertTrue(names(contacts(home)).contains("CLEO PARK"));
	}

	private static void refresh(HomeActivity home) {
		pull((PullToRefreshListView) contacts(home).getParent().getParent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Support.waitFor(() -> !dialog.isShowing());
	}

	// The search box narrows the list; no match leaves it empty; clearing restores it.
	@Test
	public void searchFiltersContacts() {
		HomeActivity home = home("EAA-ana");
		ListView list = contacts(home);
		EditText search = (EditText) home.findViewById(R.id.searchEditText);
		search.setText("cLe");
		Support.waitFor(() -> names(list).equals(List.of("CLEO PARK")));
		search.setText("zzz");
		Support.waitFor(() -> names(list).isEmpty());
		search.setText("");
		Support.waitFor(() -> names(list).size() == 2);
	}

	// An AllaNix contact opens a chat on its id, a Facebook-only friend on a placeholder.
	@Test
	public void contactOpensChat() {
		HomeActivity home = home("EAA-ana");
		ListView list = contacts(home);
		list.performItemClick(null, 1, 1);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(Support.BEN, chat.getStringExtra("_id"));
		assertEquals(0, chat.getIntExtra("chat_on", -1));
		list.performItemClick(null, 2, 2);
		chat = shadowOf(home).getNextStartedActivity();
		assertEquals("FACEBOOK_100003", chat.getStringExtra("conversation_id"));
		assertEquals("CLEO PARK", chat.getStringExtra("fb_name"));
		assertEquals(1, chat.getIntExtra("chat_on", -1));
		Cursor c = home.getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI, null,
				"fb_id = ? AND chat_on = 1", new String[] { "100003" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("FACEBOOK_100003", c.getString(c.getColumnIndex("_id")));
		c.close();
	}

	// The "Invite friends" menu item posts me/apprequests; a bad Facebook token gives network_error.
	@Test
	public void inviteFriends() {
		HomeActivity home = home("EAA-ana");
		contacts(home);
		shadowOf(home).clickMenuItem(HomeActivity.MENU_INVITE_FRIENDS);
		Support.waitFor(() -> home.getString(R.string.request_sent).equals(ShadowToast.getTextOfLatestToast()));
		HomeActivity bad = home("EAA-nobody");
		shadowOf(bad).clickMenuItem(HomeActivity.MENU_INVITE_FRIENDS);
		Support.waitFor(() -> home.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static HomeActivity home(String facebookToken) {
		Support.signIn();
		return open(facebookToken);
	}

	/** Home for the identity signed in, with Facebook signed in as this token. */
	private static HomeActivity open(String facebookToken) {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
		Support.facebook(controller.get(), facebookToken);
		return controller.setup().get();
	}

	/** The contacts list once merged (the adapter is set at the first merge). */
	private static ListView contacts(HomeActivity home) {
		ContactsFragment fragment = (ContactsFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.contactsMainList))
				.getRefreshableView();
		Support.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(Support.item(list, i).get("fb_name").toUpperCase());
		}
		return names;
	}

	/** A pull-down gesture on a pull-to-refresh list. */
	static void pull(PullToRefreshListView view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		for (int y = 0; y <= 800; y += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, 800, 0));
	}
}
