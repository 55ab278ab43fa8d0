package com.allanix.allanix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: waiting for the stub server and for replies, the signed-in identity, and the helpers
 * that several test classes use.
 */
final class Support {

	/** Ana Lima (fb 100001), as the stub server's world.txt registers her. */
	static final String ANA = "5000000000000000000186a1";
	static final String BEN = "5000000000000000000186a2";
	static final String CLEO = "5000000000000000000186a3";
	static final String DAN = "5000000000000000000186a4";

	private static Context application;

	private Support() {
	}

	/** Runs the main looper until the condition holds, or fails after 30 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The stub server is started by Maven beside the tests; this waits until it answers. It also creates the
	 * content provider on the main thread, as Android does at the process start (Robolectric would create it
	 * lazily on whichever thread first asks, and the provider makes Handlers).
	 */
	static void server() {
		if (RuntimeEnvironment.getApplication() != application) {
			application = RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(AllanixContentProvider.class, "com.allanix.allanix.proxtomecontentprovider");
		}
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 5222)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					fail("stub server not up");
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					throw new RuntimeException(e2);
				}
			}
		}
	}

	/** Writes the identity MainActivity stores after a login as fb user 100001, and Allanix.setPrefs. */
	static void signIn() {
		signIn(ANA, "100001", "EAA-ana", "Ana Lima");
	}

	/** The same for another user of world.txt (AllaNix token "ALX-" + fb id). */
	static void signIn(String uid, String fbId, String facebookToken, String fbName) {
		server();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CommonUtilities.UID, uid).putString(CommonUtilities.ACCESS_TOKEN, "ALX-" + fbId)
				.putString(CommonUtilities.FB_ACCESS_TOKEN, facebookToken).putString(CommonUtilities.FB_ID, fbId)
				.putString(CommonUtilities.FB_NAME, fbName).commit();
		Allanix.setPrefs(uid, "ALX-" + fbId, facebookToken);
	}

	/** Opens the Facebook session as this token (the stand-in reads it from a system property). */
	static void facebook(Activity activity, String facebookToken) {
		String token = System.getProperty("facebook.access_token");
		System.setProperty("facebook.access_token", facebookToken);
		Session.openActiveSession(activity, true, null);
		System.setProperty("facebook.access_token", token);
	}

	/** POSTs the form kv (name, value, ...) to the stub server's API over HTTPS and returns its reply. */
	static String post(String endpoint, String... kv) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("https://api.app.example/" + endpoint).openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** post, for an endpoint that answers with a JSON object. */
	static JSONObject api(String endpoint, String... kv) throws JSONException {
		return new JSONObject(post(endpoint, kv));
	}

	/** Sets the running task on top (Robolectric's ActivityManager has none). */
	static void top(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	/** Makes bindService to XMPPService return this service's binder (Robolectric binds a null one otherwise). */
	static void bind(XMPPService service) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
	}

	/** The bodies of the messages a chat lists, in list order. */
	static List<String> bodies(ChatActivity chat) {
		List<String> bodies = new ArrayList<String>();
		Adapter adapter = ((ListView) chat.findViewById(R.id.messagesList)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			bodies.add(row.getString(row.getColumnIndex("body")));
		}
		return bodies;
	}

	/** The provider's messages of one-to-one chats. */
	static Uri messages() {
		return AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon().appendQueryParameter("chatType", "user").build();
	}

	/** Stores a user with these ids and name. */
	static void user(String id, String fbId, String name) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("fb_id", fbId);
		values.put("fb_name", name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
	}

	/** A message I sent, stored as the chat stores it. */
	static void store(String to, String body, int status) {
		ContentValues values = new ContentValues();
		values.put("author", ANA);
		values.put("from_user_id", ANA);
		values.put("to_user_id", to);
		values.put("body", body);
		values.put("status", status);
		values.put("conversation_id", to);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon()
				.appendQueryParameter("sender", "me").build(), values);
	}

	/** A message from another user to me, stored as GetInboxService stores it while topActivityName is on top. */
	static void receive(String from, String body, String topActivityName) {
		ContentValues values = new ContentValues();
		values.put("from_user_id", from);
		values.put("conversation_id", from);
		values.put("author", from);
		values.put("to_user_id", ANA);
		values.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon()
				.appendQueryParameter("sender", "other").appendQueryParameter("topActivityName", topActivityName).build(), values);
	}

	/** How many rows the provider returns for the selection with one argument. */
	static int count(Uri uri, String selection, String arg) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, new String[] { arg }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Calls the click listener of a Settings preference. */
	@SuppressWarnings("deprecation")
	static void clickPreference(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** A file or folder of the Dropbox stand-in, under its root. */
	static File dropbox(String path) {
		return new File(System.getProperty("dropbox.root", "target/dropbox"), path);
	}

	/** The Dropbox link the app keeps. */
	static SharedPreferences dropboxPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DROPBOX_PREFS", Context.MODE_PRIVATE);
	}

	/** Opens the Dropbox file manager in this access mode at root, for Ben's chat. */
	static DropboxFileManagerActivity fileManager(int mode, String root) {
		Intent intent = new Intent().putExtra("dropboxAccessMode", mode).putExtra("rootPath", root)
				.putExtra("_id", BEN).putExtra("fb_id", "100002").putExtra("fb_name", "Ben Costa");
		return Robolectric.buildActivity(DropboxFileManagerActivity.class, intent).setup().get();
	}

	/** The file manager's list, null before it is made. */
	static ListView files(DropboxFileManagerActivity fm) {
		return (ListView) fm.findViewById(R.id.dropboxMainList);
	}

	/** The file manager's list, once its first listing is in. */
	static ListView loadedFiles(DropboxFileManagerActivity fm) {
		waitFor(() -> files(fm) != null && files(fm).getAdapter() != null);
		return files(fm);
	}

	/** A list row's item, as the HashMap the list adapters hold. */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> item(ListView list, int position) {
		return (HashMap<String, String>) list.getItemAtPosition(position);
	}

	/** The position of the file manager row with this file_name, or -1. */
	static int row(ListView list, String name) {
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
			if (name.equals(item(list, i).get("file_name"))) {
				return i;
			}
		}
		return -1;
	}

	/** The view of a list's row, after a layout that shows it. */
	static View child(ListView list, int position) {
		list.measure(480, 4000);
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Links Dropbox on the login screen started with login, then gives its result back to the controller's activity. */
	static DropboxLoginActivity dropboxLogin(ActivityController<? extends Activity> controller, Intent login) {
		controller.pause();
		ActivityController<DropboxLoginActivity> loginController = Robolectric.buildActivity(DropboxLoginActivity.class, login).setup();
		loginController.get().findViewById(R.id.connectButton).performClick();
		loginController.pause().resume();
		shadowOf(controller.get()).receiveResult(login, shadowOf(loginController.get()).getResultCode(), null);
		controller.resume();
		return loginController.get();
	}
}
