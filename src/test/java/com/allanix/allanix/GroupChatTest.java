package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	// Home menu "Group chat" -> pick Ben (the picker kept across a re-created screen), then Dan through
	// the picker's search -> remove Dan through a search of the list -> create_group -> the group's chat opens
	@Test
	public void createGroupFromHome() throws Exception {
		Support.signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Session.openActiveSession(home, true, null);
		dan(home);
		assertTrue(shadowOf(home).clickMenuItem(1));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(GroupChatCreationActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GroupChatCreationActivity> controller = Robolectric.buildActivity(GroupChatCreationActivity.class, intent).setup();
		controller.get().findViewById(R.id.addParticipantsButton).performClick();
		controller.recreate(); // the picker is kept
		GroupChatCreationActivity creation = controller.get();
		View footer = creation.findViewById(R.id.footer);
		EditText subject = (EditText) creation.findViewById(R.id.subjectEditText);
		String name = "Trip " + System.nanoTime();
		subject.setText(name);
		assertFalse(footer.isShown()); // only me: too few participants
		pick(creation, "100002", null);
		assertTrue(footer.isShown());
		subject.setText("");
		assertFalse(footer.isShown()); // empty group name
		subject.setText(name);
		creation.findViewById(R.id.addParticipantsButton).performClick();
		pick(creation, "100004", "dan"); // Dan stays picked when the search is cleared
		ListView participants = (ListView) creation.findViewById(R.id.participantsList);
		assertEquals("100004", Support.item(participants, 2).get("fb_id"));
		((Filterable) participants.getAdapter()).getFilter().filter("dan");
		Support.waitFor(() -> participants.getCount() == 1);
		Support.child(participants, 0).findViewById(R.id.removeParticipantButton).performClick(); // Dan, not me
		creation.findViewById(R.id.doneButton).performClick();
		Support.waitFor(creation::isFinishing);
		Intent chat = shadowOf(creation).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("", chat.getStringExtra("fb_id"));
		assertEquals(name, chat.getStringExtra("fb_name"));
		try (Cursor c = creation.getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI, null, "_id = ?",
				new String[] { chat.getStringExtra("_id") }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(name, c.getString(c.getColumnIndex("fb_name")));
		}
		assertEquals(2, Support.api("get_group", "access_token", "ALX-100001", "group_id", chat.getStringExtra("_id"))
				.getJSONArray("users").length()); // me and Ben
	}

	// As Cleo, whom the server refuses (never logged in), then as Ana, whose Facebook friends request fails:
	// the picker shows, and its refresh ends, on what answered; Cleo's friends, not matched, are not offered.
	@Test
	public void pickerShowsWhatAnswered() {
		Support.signIn(Support.CLEO, "100003", "EAA-cleo", "Cleo Park");
		assertFalse(pickAlone("EAA-cleo", "100001"));
		Support.signIn();
		assertTrue(pickAlone("EAA-nobody", "100002"));
	}

	// Picks this fb id in a new group's picker; true if the group then has enough participants.
	private static boolean pickAlone(String facebookToken, String fbId) {
		GroupChatCreationActivity creation = Robolectric.buildActivity(GroupChatCreationActivity.class).setup().get();
		Support.facebook(creation, facebookToken);
		((EditText) creation.findViewById(R.id.subjectEditText)).setText("Mine");
		creation.findViewById(R.id.addParticipantsButton).performClick();
		pick(creation, fbId, null);
		return creation.findViewById(R.id.footer).isShown();
	}

	// Send in a group chat, open its panel, leave the group
	@Test
	public void sendInGroupThenLeave() throws Exception {
		String name = "Band " + System.nanoTime();
		ChatActivity chat = openGroup(name);
		String id = chat.getIntent().getStringExtra("_id");
		((EditText) chat.findViewById(R.id.message_text)).setText("hello " + name);
		chat.findViewById(R.id.sendButton).performClick();
		Support.waitFor(() -> "1".equals(status(chat, id)));
		Support.user(Support.BEN, "100002", "Ben Costa");
		ContentValues in = new ContentValues(); // a group message as GetInboxService stores it
		in.put("from_user_id", id);
		in.put("conversation_id", id);
		in.put("author", Support.BEN);
		in.put("to_user_id", Support.ANA);
		in.put("body", "hi from Ben");
		chat.getContentResolver().insert(AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon().appendQueryParameter("sender", "other")
				.appendQueryParameter("topActivityName", ChatActivity.class.getName()).build(), in);
		ListView messages = (ListView) chat.findViewById(R.id.messagesList);
		Support.waitFor(() -> messages.getAdapter().getCount() == 2);
		Cursor row = (Cursor) messages.getAdapter().getItem(1);
		assertEquals("100002", row.getString(row.getColumnIndex("fb_id"))); // Ben's avatar
		chat.getSupportActionBar().getCustomView().findViewById(R.id.userPicture).performClick();
		Support.waitFor(() -> chat.findViewById(R.id.leaveTheGroupButton) != null);
		View panel = (View) chat.findViewById(R.id.leaveTheGroupButton).getParent();
		assertEquals(name, ((TextView) panel.findViewById(R.id.userName)).getText().toString());
		panel.findViewById(R.id.leaveTheGroupButton).performClick();
		Support.waitFor(chat::isFinishing);
		assertEquals(0, Support.count(AllanixContentProvider.CONVERSATIONS_CONTENT_URI, "conversations._id = ?", id));
		assertFalse(Support.api("get_group", "access_token", "ALX-100002", "group_id", id).toString().contains(Support.ANA));
	}

	// The admin renames the group and adds Dan from the panel's edit screen; Ben's next fetch brings the
	// new name to his inbox
	@Test
	public void editGroupAsAdmin() throws Exception {
		String name = "Club " + System.nanoTime();
		ChatActivity chat = openGroup(name);
		dan(chat);
		Session.openActiveSession(chat, true, null);
		chat.getSupportActionBar().getCustomView().findViewById(R.id.userPicture).performClick();
		Support.waitFor(() -> chat.findViewById(R.id.groupInfoButton) != null);
		View panel = (View) chat.findViewById(R.id.groupInfoButton).getParent();
		panel.findViewById(R.id.groupInfoButton).performClick();
		IntentForResult sent = shadowOf(chat).getNextStartedActivityForResult();
		ActivityController<GroupChatEditActivity> controller = Robolectric.buildActivity(GroupChatEditActivity.class, sent.intent).setup();
		loaded(controller).findViewById(R.id.addParticipantsButton).performClick();
		controller.recreate(); // the picker is kept
		GroupChatEditActivity edit = loaded(controller);
		ListView members = (ListView) edit.findViewById(R.id.participantsList);
		assertEquals(2, members.getAdapter().getCount()); // not listed twice
		EditText subject = (EditText) edit.findViewById(R.id.subjectEditText);
		View footer = edit.findViewById(R.id.footer);
		assertEquals(name, subject.getText().toString());
		assertTrue(footer.isShown());
		subject.setText("");
		assertFalse(footer.isShown()); // empty subject
		pick(edit, "100004", "dan"); // Dan, first of the search, not Ben, first of the list and a member
		assertEquals("100004", Support.item(members, 1).get("fb_id")); // the picks reach the re-created screen
		subject.setText(name + " 2");
		assertTrue(footer.isShown());
		edit.findViewById(R.id.doneButton).performClick();
		Support.waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject group = Support.api("get_group", "access_token", "ALX-100002", "group_id", chat.getIntent().getStringExtra("_id"));
		assertEquals(name + " 2", group.getString("name"));
		assertEquals(3, group.getJSONArray("users").length());
		shadowOf(chat).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals(name + " 2", ((TextView) panel.findViewById(R.id.userName)).getText().toString());

		String id = chat.getIntent().getStringExtra("_id");
		Support.signIn(Support.BEN, "100002", "EAA-ben", "Ben Costa");
		Support.user(id, "", name); // as an earlier fetch stored it on Ben's phone
		Support.post("send_message", "access_token", "ALX-100001", "from_user_id", Support.ANA, "to_user_id", id, "body", "renamed");
		Support.top(new ComponentName(chat, InboxActivity.class));
		ListView inbox = (ListView) Robolectric.buildActivity(InboxActivity.class).setup().get().findViewById(R.id.inboxList);
		ServiceController<GetInboxService> fetch = Robolectric.buildService(GetInboxService.class).create().startCommand(0, 1);
		Support.waitFor(() -> {
			for (int i = 0; i < inbox.getCount(); i++) {
				Cursor row = (Cursor) inbox.getItemAtPosition(i);
				if (id.equals(row.getString(row.getColumnIndex("_id")))) {
					return (name + " 2").equals(row.getString(row.getColumnIndex("fb_name")));
				}
			}
			return false;
		});
		fetch.destroy();
	}

	// Waits for get_group: the admin's Add button shows once it is read.
	private static GroupChatEditActivity loaded(ActivityController<GroupChatEditActivity> controller) {
		GroupChatEditActivity edit = controller.get();
		Support.waitFor(() -> edit.findViewById(R.id.addParticipantsButton).isShown());
		return edit;
	}

	// Ana makes a group with Ben on the server, stores it as GroupChatCreationActivity does and opens its chat.
	private static ChatActivity openGroup(String name) throws Exception {
		Support.signIn();
		JSONObject group = Support.api("create_group", "access_token", "ALX-100001", "name", name, "users", "[\"" + Support.BEN + "\"]");
		ContentValues values = new ContentValues();
		values.put("_id", group.getString("id"));
		values.put("fb_id", "");
		values.put("fb_name", name);
		values.put("chat_on", 0);
		Application app = RuntimeEnvironment.getApplication();
		app.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
		Support.bind(Robolectric.buildService(XMPPService.class).get());
		Intent intent = new Intent(app, ChatActivity.class);
		intent.putExtra("conversation_id", group.getString("id")).putExtra("_id", group.getString("id"))
				.putExtra("fb_id", "").putExtra("fb_name", name).putExtra("chat_on", 0);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static String status(Activity activity, String conversationId) {
		Uri uri = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon().appendQueryParameter("chatType", "group").build();
		try (Cursor c = activity.getContentResolver().query(uri, null, "conversation_id = ?", new String[] { conversationId }, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("status")) : null;
		}
	}

	// Dan as an AllaNix contact of mine.
	private static void dan(Activity activity) {
		ContentValues dan = new ContentValues();
		dan.put("_id", Support.DAN);
		dan.put("fb_id", "100004");
		dan.put("fb_name", "Dan Ruiz");
		dan.put("contact", 1);
		dan.put("chat_on", 0);
		activity.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, dan);
	}

	// Refreshes the open picker, searches it for filter (if any), taps the row of this fb id, clears the search, then
	// closes its action bar (the confirm).
	private static void pick(Activity activity, String fbId, String filter) {
		Support.waitFor(() -> activity.findViewById(R.id.contactsMainList) != null
				&& ((PullToRefreshListView) activity.findViewById(R.id.contactsMainList)).getRefreshableView().getAdapter() != null);
		PullToRefreshListView pulled = (PullToRefreshListView) activity.findViewById(R.id.contactsMainList);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ListView>>getField(pulled, "mOnRefreshListener").onRefresh(pulled);
		Dialog refreshing = ShadowDialog.getLatestDialog();
		Support.waitFor(() -> !refreshing.isShowing()); // the pull to refresh reloads the list
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.contactsMainList)).getRefreshableView();
		int all = list.getCount();
		if (filter != null) {
			search(activity, filter);
			Support.waitFor(() -> fbId.equals(Support.item(list, 1).get("fb_id")));
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Map && fbId.equals(((Map<?, ?>) item).get("fb_id"))) {
				list.performItemClick(null, i, i);
			}
		}
		if (filter != null) {
			search(activity, "");
			Support.waitFor(() -> list.getCount() == all);
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void search(Activity activity, String text) {
		if (activity instanceof GroupChatEditActivity) {
			ParticipantsInfoAddFragment.filterContactsList(text);
		} else {
			ParticipantsFragment.filterContactsList(text);
		}
	}
}
