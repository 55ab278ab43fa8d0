package com.allanix.allanix;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * While started, polls the server for messages sent to the signed-in user and stores them as
 * received messages. The server hands each message out once.
 */
public class GetInboxService extends Service {

	private static final String TAG = "GetInboxService";
	private static final int INTERVAL = 5000;
	private static final String[] FILE_FIELDS = { "file_icon", "file_size", "file_copy_ref",
			"file_link", "file_thumbnail_url" };

	private Handler mHandler = new Handler();

	private Runnable getInboxRunnable = new Runnable() {
		@Override
		public void run() {
			getInbox();
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	/**
	 * The reply is {"messages":[...]}; see storeMessage for the fields read.
	 */
	final Handler getInboxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				if (jsonObject.has("error")) {
					Log.d(TAG, "get_inbox: " + jsonObject.getJSONObject("error").getString("message"));
					return;
				}
				JSONArray messages = jsonObject.getJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					storeMessage(messages.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void getInbox() {
		SharedPreferences settings = getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, MODE_PRIVATE);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("access_token", settings.getString(CommonUtilities.ACCESS_TOKEN, null)));

		JSONfunctions jfunctions = new JSONfunctions();
		jfunctions.execute(CommonUtilities.API_SERVER_URL + "get_inbox", nameValuePairs, null, getInboxHandler);
	}

	/**
	 * from_user_id is the conversation key: the sender for a one-to-one message, the group for a
	 * group message (group_id non-empty). author is always the real sender.
	 */
	private void storeMessage(JSONObject message) throws JSONException {
		String conversationId = message.getString("from_user_id");
		String author = message.getString("author");
		String fbId = message.getString("fb_id");
		String fbName = message.getString("fb_name");
		String groupId = message.optString("group_id");
		int chatOn = message.getInt("chat_on");
		String body = message.getString("body");

		// The inbox joins conversations with users, so both the sender and the group need a row.
		addUserIfMissing(author, fbId, fbName, chatOn);
		if (groupId.length() > 0) {
			// An empty fb_id is how the app recognises a group.
			addUserIfMissing(groupId, "", message.getString("group_name"), CommonUtilities.ALLANIX);
		}

		ContentValues values = new ContentValues();
		values.put("from_user_id", conversationId);
		values.put("conversation_id", conversationId);
		values.put("author", author);
		values.put("to_user_id", message.getString("to_user_id"));
		values.put("body", body);
		// Text messages leave the file columns null, which selects the text row layout.
		for (String field : FILE_FIELDS) {
			if (message.has(field)) {
				values.put(field, message.getString(field));
			}
		}

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Newer platforms list only the app's own tasks, none when it has no task.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		String topActivityName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();

		Uri.Builder uriBuilder = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
		uriBuilder.appendQueryParameter(AllanixContentProvider.SENDER, AllanixContentProvider.OTHER);
		uriBuilder.appendQueryParameter(AllanixContentProvider.TOP_ACTIVITY_NAME, topActivityName);
		getContentResolver().insert(uriBuilder.build(), values);

		// The "other" insert posts no notification. PushNotification shows one only when the
		// app is not in front.
		ContentValues notificationValues = new ContentValues();
		notificationValues.put("from_user_id", conversationId);
		notificationValues.put("body", body);
		notificationValues.put("chat_on", chatOn);
		if (groupId.length() > 0) {
			notificationValues.put("fb_id", "");
			notificationValues.put("fb_name", message.getString("group_name"));
		} else {
			notificationValues.put("fb_id", fbId);
			notificationValues.put("fb_name", fbName);
		}
		new PushNotification(this, notificationValues).execute();
	}

	/**
	 * An existing person's row is left as it is, so its contact, nearby and blocked flags stay. A
	 * group's row (empty fb_id) is written each time, so a new subject reaches it.
	 */
	private void addUserIfMissing(String id, String fbId, String fbName, int chatOn) {
		String selection = "_id = ?";
		String[] selectionArgs = { id };
		Cursor cursor = getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI, null,
				selection, selectionArgs, null);
		boolean exists = cursor.moveToFirst();
		cursor.close();

		if (!exists || fbId.length() == 0) {
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("fb_id", fbId);
			values.put("fb_name", fbName);
			values.put("chat_on", chatOn);
			getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Several screens start it; each start only restarts the cycle, with the first poll at
		// once.
		mHandler.removeCallbacks(getInboxRunnable);
		mHandler.post(getInboxRunnable);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(getInboxRunnable);
	}
}
