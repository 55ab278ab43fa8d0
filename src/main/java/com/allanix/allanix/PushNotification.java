/*
 * Posts a chat-message notification, but only while an activity from another package is on top.
 * doInBackground inspects the top running task and, when it belongs to someone else, downloads the
 * sender's 128-pixel profile picture using the fb_id in the ContentValues; its boolean result is
 * the only thing onPostExecute checks. onPostExecute, on the UI thread, reads sender id, name,
 * body and chat_on from the same ContentValues, increments the app-wide pending count, and posts
 * one notification under a fixed id whose tap opens MainActivity above its parent stack.
 */
package com.allanix.allanix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PushNotification extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Every message is posted under this one id, so a new message replaces the previous
	 * notification, and the pending count carries the total.
	 */
	private static final int NOTIFICATION_ID = 1;

	private String mFbId;
	private Context mContext;
	private ContentValues mValues;
	/**
	 * Filled by doInBackground and read by onPostExecute; it stays null when the download throws.
	 */
	private Bitmap mUserPicture;

	public PushNotification(Context context, ContentValues values) {
		mContext = context;
		mValues = values;
		mUserPicture = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested, so index 0 is the task the user is looking at now. Newer
		// platforms list only the app's own tasks, none when it has no task.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// An empty list gives an empty package name, which never equals the app's own package, so
		// that case still notifies.
		ComponentName cn = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
	    String className = cn.getClassName();
	    String packageName = cn.getPackageName();
	    // Only notify when the app is not in the foreground
	    if (!packageName.equals(mContext.getPackageName())) {	

			// Getting Facebook user picture
			try {
				// Kept in a field because onPostExecute puts it into the launch intent as
				// facebookId.
				mFbId = mValues.getAsString("fb_id");
				URL imageUrl = new URL("http://graph.facebook.com/" + mFbId
						+ "/picture" + "?width=" + 128 + "&height=" + 128);
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream in = conn.getInputStream();
				// decodeStream returns null when the bytes are not a decodable image, leaving the
				// large icon unset.
				mUserPicture = BitmapFactory.decodeStream(in);
				conn.disconnect();
	
			} catch (IOException e) {
				e.printStackTrace();
			}
			// True even when the picture fetch failed, so a notification still appears, just
			// without the large icon.
			return true;
	    } else 
				return false;


	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) { 
				
		
			String userId = mValues.getAsString("from_user_id");
			String userName = mValues.getAsString("fb_name");
			String lastMessageBody = mValues.getAsString("body");
			// Absent when the provider found no user with the sender's fb_id.
			Integer chatOn = mValues.getAsInteger("chat_on");
	
			// Running total of unseen messages: a stored count of 2 becomes 3, is saved back, and
			// 3 is shown as the notification number.
			int mPendingNotificationsCount = Allanix.getPendingNotificationsCount() + 1;
			Allanix.setPendingNotificationsCount(mPendingNotificationsCount);
		
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
			          .setLargeIcon(mUserPicture)
			          .setSmallIcon(R.drawable.ic_notification)
			          .setTicker(mContext.getString(R.string.message_from) + " " + userName)
			          .setWhen(System.currentTimeMillis())
			          .setAutoCancel(true)
			          .setNumber(mPendingNotificationsCount)
			          .setContentTitle(userName)
			          .setContentText(lastMessageBody)
			          .setStyle(new NotificationCompat.BigTextStyle().bigText(lastMessageBody));
			          
			
	
			Intent resultIntent = new Intent(mContext, MainActivity.class);
	
			// The id and conversation_id extras both carry the sender's user id.
			resultIntent.putExtra("notificationId", NOTIFICATION_ID);
			resultIntent.putExtra("id", userId);
			resultIntent.putExtra("name", userName);
			resultIntent.putExtra("facebookId", mFbId);
			resultIntent.putExtra("conversation_id", userId);
			resultIntent.putExtra("chat_on", chatOn);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
			// Adds MainActivity's declared parents beneath the result intent, so Back from the
			// opened screen follows that parent chain.
			stackBuilder.addParentStack(MainActivity.class);
	
			stackBuilder.addNextIntent(resultIntent);
			
	    	// With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
	    	// extras overwritten, so a tap always opens the latest sender.
	    	PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
				
   			Notification notification = notificationBuilder.build();
   			// These defaults are OR'ed onto the built notification, adding sound, vibration and
   			// lights to whatever the builder set.
   			notification.defaults |= Notification.DEFAULT_SOUND;
   			notification.defaults |= Notification.DEFAULT_VIBRATE;
   			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

   			
			NotificationManager mNotificationManager = (NotificationManager)
        			mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
		
			// Reusing NOTIFICATION_ID replaces any notification already showing from this task.
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
		
	}

}
