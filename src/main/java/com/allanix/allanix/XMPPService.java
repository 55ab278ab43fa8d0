/*
 * Runs a foreground service that keeps one XMPP chat connection, relays incoming chat messages to
 * a web endpoint and sends outgoing ones. On the first onStartCommand, a background thread reads
 * the saved credentials, connects, logs in through a custom SASL mechanism and registers a
 * listener for Message packets. Each chat message with a body is split into its sender id and
 * text, then posted to mHandler, and sendXMPPMessage hands it to JSONfunctions together with
 * sendXMPPMessageHandler. That static handler parses a JSON reply and updates or inserts a user
 * row through the static mContext. Bound clients call sendFacebookMessage through MyBinder to send
 * text on the shared connection and record it as a PENDING message row.
 */
package com.allanix.allanix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

public class XMPPService extends Service {

    final private static String TAG = "XMPPService";

    /**
     * Returned from onBind so a client bound in the same process can get this service and call
     * sendFacebookMessage directly.
     */
    public class MyBinder extends Binder {
        XMPPService getService() {
            return XMPPService.this;
        }
    }

    private final IBinder mBinder = new MyBinder();

    private String mUsername;
    private String mPassword;
    private String mAccessToken;
    /**
     * Static, set by the connection thread and read by sendXMPPMessage as the user_id parameter.
     */
    private static String mMyId;
    private String mToFacebookUserId;
    private Intent mIntent;

    /**
     * Static so the static sendXMPPMessageHandler can reach system services and the content
     * resolver; it is null until onCreate runs.
     */
    private static Context mContext;

    MessageListener messageListener = new MessageListener();
    ChatManagerImpl chatManagerImpl = new ChatManagerImpl(messageListener);
    ChatManagerListener chatManagerListener = new ChatManagerListener(messageListener, chatManagerImpl);
    /**
     * Created while the service is constructed, so its posts run on the main thread rather than on
     * the packet listener's thread.
     */
    private Handler mHandler = new Handler();
    /**
     * A single Thread object, so only the first start succeeds; later onStartCommand calls throw
     * IllegalThreadStateException, which is caught there.
     */
    Thread thread = new Thread() {
        public void run() {

            SharedPreferences prefs = getSharedPreferences("ALLANIX_PREFS", Context.MODE_PRIVATE);

            mUsername = getString(R.string.facebook_application_id);
            // The stored access token serves as the login password; each of these values is null
            // if it was never saved.
            mPassword = prefs.getString("FACEBOOK_ACCESS_TOKEN", null);
            mMyId = prefs.getString("UID", null);
            mAccessToken = prefs.getString("ACCESS_TOKEN", null);

            ConnectionConfiguration connectionConfig = new ConnectionConfiguration("chat.facebook.com", 5222);
            connectionConfig.setSASLAuthenticationEnabled(true);

            mXMPPConnection = new XMPPConnection(connectionConfig);

            try {
                // The mechanism is registered and then placed at preference index 0, before
                // connect and login, so login tries it before the others.
                SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
                SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);

                mXMPPConnection.connect();

                mXMPPConnection.login(mUsername, mPassword);

                // Only Message packets reach the listener, so the cast in processPacket always
                // succeeds.
                PacketFilter filter = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);
                mXMPPConnection.addPacketListener(myMessageListener, filter);

            } catch (XMPPException e) {
                // On failure the error is only logged and the thread ends, so nothing retries this
                // connection. A refused login leaves it connected; it is closed so sends fail.
                e.printStackTrace();
                mXMPPConnection.disconnect();
            }
        }
    };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setContentTitle("NearChat")
                        .setContentText("Tap to chat with your friends");
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("notificationId", NOTIFICATION_ID);
        // Together these flags bring an existing MainActivity to the front with its current
        // instance instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent and replaces
        // its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        Notification mNotification = mBuilder.build();
        // Keeps the notification from being removed by a clear-all action while the service is in
        // the foreground.
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(NOTIFICATION_ID, mNotification);

        try { thread.start(); }
        catch(IllegalThreadStateException  e) {
            e.printStackTrace();
        }

        // After the system kills the service it recreates it and calls onStartCommand again, which
        // builds and starts a fresh connection thread.
        return START_STICKY;
    }

    /**
     * Needs the connection thread to have already assigned mXMPPConnection. The recipient address
     * is the id with a leading dash before the chat host, and each call creates a new Chat object.
     */
    public void sendFacebookMessage(String conversationId, String fromUserId, String toUserId, String toFacebookUserId, String body,
                                    String size, String copyRef, String link){

        ContentValues mNewValues = new ContentValues();

        ChatManager chatmanager = mXMPPConnection.getChatManager();
        Chat chat = chatmanager.createChat("-" + toFacebookUserId + "@chat.facebook.com", messageListener);
        try {
            if (link == null){
                chat.sendMessage(body);
            }else {
                // A size such as "0 items" is sent as a folder; "12 KB" gives "File: name", "Size:
                // 12 KB" and the link on separate lines.
                if (size.startsWith("0 "))
                    chat.sendMessage("Folder: " + body + "\n Link: " + link);
                else
                    chat.sendMessage("File: " + body + "\n Size: " + size + "\n Link: " + link);
            }

            // The row is written only after sendMessage returns; an XMPPException, or a
            // connection that failed to connect or log in, skips the insert.
            mNewValues.put("author", fromUserId);
            mNewValues.put("from_user_id", fromUserId);
            mNewValues.put("to_user_id", toUserId);
            mNewValues.put("body", body);
            mNewValues.put("file_size", size);
            mNewValues.put("file_copy_ref", copyRef);
            mNewValues.put("file_link", link);
            mNewValues.put("status", MessageStatus.PENDING.toString());
            mNewValues.put("conversation_id", conversationId);

            // The insert URI carries sender=me as a query parameter beside the row values.
            Uri.Builder uriBuilder = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
            uriBuilder.appendQueryParameter("sender", "me");
            Uri mMessageUri = uriBuilder.build();

            Uri mNewUri = getContentResolver().insert(mMessageUri, mNewValues);

        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // startForeground refuses id 0, and PushNotification uses 1.
    private static final int NOTIFICATION_ID = 2;
    /**
     * Written by the connection thread and read by sendFacebookMessage and onDestroy; it stays
     * null until that thread runs.
     */
    private XMPPConnection mXMPPConnection;

    /**
     * Receives a JSON reply in msg.obj. The id, fb_id and fb_name fields are read before the error
     * check, so a reply missing any of them ends in the JSONException catch and writes nothing.
     */
    static final Handler sendXMPPMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                JSONObject jObject = new JSONObject(msg.obj.toString());
                String userId = jObject.getString("id");
                String facebookId = jObject.getString("fb_id");
                String facebookName = jObject.getString("fb_name");

                if (!jObject.has("error")){

                    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    // The first in the list of RunningTasks is always the foreground task. The list
                    // is empty on newer platforms when the app has no task.
                    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                    // With an empty task list the class and package names are both empty strings.
                    ComponentName runningActivity = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                    String topActivityName = runningActivity.getClassName();
                    String packageName = runningActivity.getPackageName();

                    String selection = "_id = ?";
                    // Rows created before the server id is known are keyed by a prefix plus the
                    // chat id, e.g. fb_id 123 gives "FACEBOOK_123".
                    String[] selectionArgs = {"FACEBOOK_" + facebookId};
                    Cursor mCursor = mContext.getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI, null, selection, selectionArgs, null);
                    // If the placeholder row exists, its _id is rewritten to the server's id;
                    // otherwise a new row is inserted with the server id and chat details.
                    if (mCursor.moveToFirst()){
                        ContentValues newValues = new ContentValues();
                        newValues.put("_id", userId);

                        String mSelectionClause = "_id = ?";
                        String[] mSelectionArgs = {"FACEBOOK_" + facebookId};

                        Uri mNewUri = Uri.parse(AllanixContentProvider.USERS_CONTENT_URI + "/FACEBOOK_" + facebookId);

                        Uri.Builder uriBuilder = mNewUri.buildUpon();
                        // The foreground activity's class name is passed along with the update as
                        // a query parameter.
                        uriBuilder.appendQueryParameter("topActivityName", topActivityName);

                        mNewUri = uriBuilder.build();

                        int mRowsUpdated = mContext.getContentResolver().update(mNewUri, newValues, mSelectionClause, mSelectionArgs);
                    } else {
                        ContentValues newValues = new ContentValues();
                        newValues.put("_id", userId);
                        newValues.put("fb_id", facebookId);
                        newValues.put("fb_name", facebookName);
                        newValues.put("chat_on", CommonUtilities.FACEBOOK);

                        Uri newUri = mContext.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, newValues);
                    }
                    // Closed on both branches, but a JSONException thrown earlier skips the query
                    // entirely, so no cursor is left open.
                    mCursor.close();
                }
            } catch (JSONException jException) {
                jException.printStackTrace();
            }

        }

    };
    /**
     * Sends the sender id and body of one packet.
     */
    private void sendXMPPMessage(String fromFacebookUserId, String body) {

        SharedPreferences prefs = getSharedPreferences("ALLANIX_PREFS", Context.MODE_PRIVATE);
        // Re-read on every call so a token saved after the service started is still used.
        mAccessToken = prefs.getString("ACCESS_TOKEN", null);

        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("access_token", mAccessToken));
        params.add(new BasicNameValuePair("user_id", mMyId));
        params.add(new BasicNameValuePair("body", body));
        params.add(new BasicNameValuePair("sender_fb_id", fromFacebookUserId));

        JSONfunctions jFunctions = new JSONfunctions();
        // Passes sendXMPPMessageHandler as the last argument; that handler's handleMessage parses
        // msg.obj as a JSON reply.
        jFunctions.execute("https://api.chatservice.example/xmpp_message", params, null, sendXMPPMessageHandler);

    }

    private PacketListener myMessageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

            // Chat messages with no body are skipped, as are messages of any other type.
            if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat && message.getBody() != null) {

                // Splitting on '-' or '@' turns "-123@host/res" into ["", "123", "host/res"], so
                // index 1 is the bare id.
                final String fromFacebookUserId = message.getFrom().split("[-@]")[1];
                mToFacebookUserId = message.getTo().split("[-@]")[1];
                final String body = message.getBody();

                // processPacket runs on the connection's listener thread; posting moves the relay
                // onto mHandler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendXMPPMessage(fromFacebookUserId, body);
                    }
                });

            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this instance reachable from the static handler; it is replaced if the service is
        // created again.
        mContext = this;
    }

    @Override
    public void onDestroy() {
        // Removes the pending posts so they do not run after the service is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        disconnect(mXMPPConnection);
        stopSelf();
    }

    /** Disconnects a chat connection, if any, off the main thread, where socket writes are not allowed. */
    static void disconnect(final XMPPConnection connection) {
        if (connection != null) {
            new Thread() {
                public void run() {
                    connection.disconnect();
                }
            }.start();
        }
    }
}
