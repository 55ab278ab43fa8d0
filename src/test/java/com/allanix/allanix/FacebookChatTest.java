package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FacebookChatTest {

	private static final String APP_ID = "555000111222333";
	private static final String PLACEHOLDER = "FACEBOOK_100003";

	@Test
	public void bootStartsChatService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Support.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(XMPPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// Cleo answers twice at once over Facebook chat while Ana's chat with her placeholder is open
	@Test
	public void facebookMessageReachesOpenChat() throws Exception {
		Support.signIn();
		Context context = RuntimeEnvironment.getApplication();
		ContentValues user = new ContentValues();
		user.put("_id", PLACEHOLDER);
		user.put("fb_id", "100003");
		user.put("fb_name", "Cleo Park");
		user.put("chat_on", 1);
		context.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, user);
		Support.store(PLACEHOLDER, "hi Cleo", 1);
		Intent intent = new Intent(context, ChatActivity.class).putExtra("conversation_id", PLACEHOLDER)
				.putExtra("_id", PLACEHOLDER).putExtra("fb_id", "100003").putExtra("fb_name", "Cleo Park").putExtra("chat_on", 1);
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
		Support.bind(service.get());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		Support.top(new ComponentName(context, ChatActivity.class));
		Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(ongoing);
		assertEquals(MainActivity.class.getName(), tap(ongoing).getComponent().getClassName());
		XMPPConnection cleo = null;
		try {
			connection(service.get());
			cleo = new XMPPHandler().connect(APP_ID, "EAA-cleo");
			List<String> got = received(cleo);
			// a typing notice (no body) is not forwarded
			org.jivesoftware.smack.packet.Message typing = new org.jivesoftware.smack.packet.Message("-100001@chat.facebook.com",
					org.jivesoftware.smack.packet.Message.Type.chat);
			cleo.sendPacket(typing);
			String body = "from Cleo " + System.nanoTime();
			List<String> burst = received(connection(service.get()));
			org.jivesoftware.smack.Chat toAna = cleo.getChatManager().createChat("-100001@chat.facebook.com", null);
			toAna.sendMessage(body + " two");
			toAna.sendMessage(body + " three");
			// both reach the service's listener before the main thread runs what it posted
			for (long end = System.currentTimeMillis() + 30000; !burst.contains(body + " three") && System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			Thread.sleep(100);
			Support.waitFor(() -> Support.count(AllanixContentProvider.USERS_CONTENT_URI, "_id = ?", PLACEHOLDER) == 0);

			ServiceController<GetInboxService> inbox = Robolectric.buildService(GetInboxService.class).create().startCommand(0, 1);
			List<String> fromCleo = new ArrayList<String>();
			Support.waitFor(() -> {
				fromCleo.clear();
				Support.bodies(chat).stream().filter(b -> b.startsWith(body)).forEach(fromCleo::add);
				return fromCleo.size() >= 2;
			});
			inbox.destroy();
			assertEquals(List.of(body + " two", body + " three"), fromCleo);
			assertTrue(Support.bodies(chat).contains("hi Cleo"));
			assertFalse(Support.bodies(chat).contains(""));
			// the conversation stays in the inbox under Cleo's AllaNix id
			assertEquals(1, Support.count(AllanixContentProvider.CONVERSATIONS_CONTENT_URI, "conversations._id = ?", Support.CLEO));
			// the app is in front: no message notification
			assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
			// the chat now follows Cleo's AllaNix id, and a reply still reaches her Facebook chat
			((android.widget.EditText) chat.findViewById(R.id.message_text)).setText("reply " + body);
			chat.findViewById(R.id.sendButton).performClick();
			Support.waitFor(() -> got.contains("reply " + body));
		} finally {
			disconnect(cleo);
			disconnect(connection(service.get()));
			service.destroy();
		}
	}

	// A message fetched while the app has no task is notified; the tap opens its chat over Home, and
	// once the chat is closed the fetch goes on and notifies the next message, in UTF-8, under the launcher
	@Test
	public void notificationOpensChat() {
		Support.signIn();
		Application app = RuntimeEnvironment.getApplication();
		Notification notification = fetchInBackground("from Ben " + System.nanoTime());
		assertEquals("Ben Costa", shadowOf(notification).getContentTitle().toString());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get();
		Support.waitFor(() -> main.isFinishing());
		Intent open = shadowOf(main).getNextStartedActivity(); // the latest first: the chat on top, then Home
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(app).getAllStartedServices().stream()
				.anyMatch(i -> i.getComponent().getClassName().equals(GetInboxService.class.getName())));
		assertEquals(0, Allanix.getPendingNotificationsCount());
		Support.bind(Robolectric.buildService(XMPPService.class).create().get());
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
		Support.waitFor(() -> Support.bodies(chat.get()).contains(shadowOf(notification).getContentText().toString()));
		assertEquals(Support.BEN, open.getStringExtra("_id"));
		assertEquals("100002", open.getStringExtra("fb_id"));

		// closing the chat, in Android's order: Home resumes before the chat is destroyed, and nothing stops the fetch
		while (shadowOf(app).getNextStoppedService() != null) {
			// the stops so far are not the chat's
		}
		chat.pause();
		ActivityController<HomeActivity> beneath = Robolectric.buildActivity(HomeActivity.class, home).setup();
		chat.stop().destroy();
		assertNull(shadowOf(app).getNextStoppedService());
		beneath.pause().stop();
		Support.top(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		String next = "again from Ben \u00e9\u4e2d " + System.nanoTime();
		assertEquals(next, shadowOf(fetchInBackground(next)).getContentText().toString());
		assertEquals(1, Support.count(Support.messages(), "body = ?", next));
	}

	// Ben sends this; the inbox fetch, with the app in the background, notifies it
	private static Notification fetchInBackground(String body) {
		Support.post("send_message", "access_token", "ALX-100002", "from_user_id", Support.BEN, "to_user_id", Support.ANA, "body", body);
		ServiceController<GetInboxService> inbox = Robolectric.buildService(GetInboxService.class).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Support.waitFor(() -> shadowOf(manager).getNotification(1) != null
				&& body.equals(shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString()));
		inbox.destroy();
		return shadowOf(manager).getNotification(1);
	}

	// public calls no screen makes: XMPPHandler.connect, messageProcessor, XMPPService.sendFacebookMessage (stores
	// nothing when the chat login was refused); the service takes a message while the app has no task, and
	// disconnects when destroyed
	@Test
	public void publicChatCalls() throws Exception {
		Support.signIn(Support.ANA, "100001", "EAA-nobody", "Ana Lima");
		XMPPService refused = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1).get();
		refused.thread.join();
		refused.sendFacebookMessage(Support.CLEO, Support.ANA, Support.CLEO, "100003", "refused", null, null, null);
		assertEquals(0, Support.count(Support.messages(), "body = ?", "refused"));
		Support.signIn();
		XMPPHandler handler = new XMPPHandler();
		assertNull(handler.connect(APP_ID, "EAA-nobody"));
		XMPPConnection cleo = handler.connect(APP_ID, "EAA-cleo");
		XMPPConnection ana = handler.connect(APP_ID, "EAA-ana");
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
		try {
			List<String> got = received(cleo);
			String body = "processor " + System.nanoTime();
			new messageProcessor("-100003@chat.facebook.com", ana).sendMessage(body);
			Support.waitFor(() -> got.contains(body));

			connection(service.get());
			service.get().sendFacebookMessage(Support.CLEO, Support.ANA, Support.CLEO, "100003", body + " service", null, null, null);
			Support.waitFor(() -> got.contains(body + " service"));
			Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Support.messages(), null,
					"conversation_id = ?", new String[] { Support.CLEO }, null);
			assertTrue(cursor.moveToFirst());
			assertEquals(body + " service", cursor.getString(cursor.getColumnIndex("body")));
			// ChatCursorAdapter reads the status as a number: 0 shows "pending"
			assertEquals(0, cursor.getInt(cursor.getColumnIndex("status")));
			new messageProcessor("-100001@chat.facebook.com", cleo).sendMessage(body + " back");
			Support.waitFor(() -> Support.count(AllanixContentProvider.USERS_CONTENT_URI, "_id = ?", Support.CLEO) == 1);
			XMPPConnection mine = connection(service.get());
			service.destroy();
			Support.waitFor(() -> !mine.isConnected());
		} finally {
			disconnect(cleo);
			disconnect(ana);
			service.destroy();
		}
	}

	// The service's chat login, once it is done
	private static XMPPConnection connection(XMPPService service) throws Exception {
		Field field = XMPPService.class.getDeclaredField("mXMPPConnection");
		field.setAccessible(true);
		Support.waitFor(() -> {
			try {
				XMPPConnection c = (XMPPConnection) field.get(service);
				return c != null && c.isAuthenticated();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
		return (XMPPConnection) field.get(service);
	}

	private static List<String> received(XMPPConnection connection) {
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		connection.addPacketListener(p -> got.add(((org.jivesoftware.smack.packet.Message) p).getBody()),
				new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		return got;
	}

	// The intent a tap on the notification starts (the last of its task stack)
	private static Intent tap(Notification notification) {
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	private static void disconnect(XMPPConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

}
