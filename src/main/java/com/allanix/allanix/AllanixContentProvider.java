/*
 * Exposes a local SQLite chat store of users, conversations and messages through content URIs:
 * each URI is matched to a fixed code, and that code picks the SQL to run. Inserting a message
 * also inserts or updates its conversation row with the latest preview, date and unread count. It
 * then notifies the URI that fits the activity named in the topActivityName query parameter. A
 * user inserted without fb_id is requested from a server instead; getUserHandler stores the reply,
 * either re-keying an existing FACEBOOK_-prefixed placeholder through update on a single-user URI
 * or inserting a new row. DatabaseHelper creates and migrates the three tables and clears every
 * user's active flag whenever it is constructed.
 */
package com.allanix.allanix;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one DatabaseHelper for its lifetime; query, insert, update and delete each open the
 * database through it rather than keeping a connection of their own.
 */
public class AllanixContentProvider extends ContentProvider {
	
	private static final String TAG = "AllanixContentProvider";
	
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Both credentials are reloaded from shared preferences on each getUser call and sent as
	 * access_token and requesting_user_id; either is null if it was never stored.
	 */
	private String mAccessToken;
	private String mUid;
    
    /**
     * Every URI pattern and public content URI below is built on this authority, so sURIMatcher
     * only matches URIs that carry it.
     */
    private static final String AUTHORITY = "com.allanix.allanix.proxtomecontentprovider";
    /**
     * Action of the intent that update sends when a user is re-keyed while ChatActivity is on top;
     * its extras hold oldId and newId.
     */
    public static final String BROADCAST = "com.allanix.allanix.android.action.broadcast";
    /**
     * chatType picks the join used for message queries: the value user selects the from_user_id
     * join, and any other value selects the author join.
     */
    public static final String CHAT_TYPE = "chatType";
    public static final String USER = "user";
    public static final String GROUP = "group";
    /**
     * sender picks the insert branch for messages: me, other, or any other value for the path that
     * resolves users by fb_id.
     */
    public static final String SENDER = "sender";
    public static final String ME = "me";
    public static final String OTHER = "other";
    public static final String FACEBOOK = "facebook";
    public static final String CONVERSATION_ID = "conversationId";
    /**
     * Callers pass the top activity's class name under this key, and it decides which observers
     * are notified or whether a broadcast is sent.
     */
    public static final String TOP_ACTIVITY_NAME = "topActivityName";
    /**
     * Carry fb_id values, which insert resolves to local user ids when sender is neither me nor
     * other.
     */
    public static final String FROM_FACEBOOK_USER_ID = "fromFacebookUserId";
    public static final String TO_FACEBOOK_USER_ID = "toFacebookUserId";
 
    private static final String USERS_BASE_PATH = "users";
    private static final String CONVERSATIONS_BASE_PATH = "conversations";
    private static final String MESSAGES_BASE_PATH = "messages";

    public static final Uri USERS_CONTENT_URI = Uri.parse("content://"  + AUTHORITY + "/" + USERS_BASE_PATH);
    public static final Uri CONVERSATIONS_CONTENT_URI = Uri.parse("content://"  + AUTHORITY + "/" + CONVERSATIONS_BASE_PATH);
    /**
     * Notified instead of the full conversation list when HomeActivity is on top after an incoming
     * message.
     */
    public static final Uri CONVERSATIONS_UNREAD_CONTENT_URI = Uri.parse("content://"  + AUTHORITY + "/" + CONVERSATIONS_BASE_PATH + "/unread");    
    public static final Uri MESSAGES_CONTENT_URI = Uri.parse("content://"  + AUTHORITY + "/" + MESSAGES_BASE_PATH);
 
    /**
     * Codes returned by sURIMatcher; the tens digit groups them by table (1 users, 2
     * conversations, 3 messages).
     */
    private static final int MESSAGES = 30;
    private static final int MESSAGES_ID = 31;
    private static final int CONVERSATIONS = 20;
    private static final int CONVERSATIONS_ID = 21;
    private static final int CONVERSATIONS_UNREAD = 22;
    private static final int USERS = 10;
    private static final int USERS_ID = 11;
 
    /**
     * The root is NO_MATCH, so any URI not added below reaches the default case of each method and
     * raises IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
      sURIMatcher.addURI(AUTHORITY, USERS_BASE_PATH, USERS);
      sURIMatcher.addURI(AUTHORITY, USERS_BASE_PATH + "/*", USERS_ID);
      sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_BASE_PATH, CONVERSATIONS);
      // "_id" is a literal segment here, not a wildcard, so only the exact path conversations/_id
      // matches CONVERSATIONS_ID.
      sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_BASE_PATH + "/_id", CONVERSATIONS_ID);
      sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_BASE_PATH + "/unread", CONVERSATIONS_UNREAD);
      sURIMatcher.addURI(AUTHORITY, MESSAGES_BASE_PATH, MESSAGES);
      sURIMatcher.addURI(AUTHORITY, MESSAGES_BASE_PATH + "/#", MESSAGES_ID);
    }
 
    @Override
    public boolean onCreate() {
        // The DatabaseHelper constructor opens the database and resets active flags, so both
        // happen as soon as the provider is created.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
      // No MIME type is reported for any URI.
      return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    	
        switch (sURIMatcher.match(uri)) {
        	case USERS:
        		queryBuilder.setTables("users");
        		break;
        	case USERS_ID:
        		// The id segment is not applied to the query; the caller's selection must narrow
        		// the result to one user.
        		queryBuilder.setTables("users");
        		break;
        	case CONVERSATIONS:
        		// Conversations are keyed by the other user's _id; this inner join drops any
        		// conversation without a matching users row.
        		queryBuilder.setTables("conversations JOIN users ON (conversations._id = users._id)");
        		// Any sortOrder from the caller is replaced, so the newest conversation always
        		// comes first.
        		sortOrder = "conversations.last_date DESC";
        		break;
        	case CONVERSATIONS_UNREAD:
        		// No unread filter is added here; the caller's selection decides which rows count
        		// as unread.
        		queryBuilder.setTables("conversations");
        		break;
        	case MESSAGES:
        		String chatType = uri.getQueryParameter(CHAT_TYPE);
        		
        		// With chatType user, each message gets its sender's fb_id through from_user_id;
        		// otherwise it goes through author, the column added in schema version 3. The
        		// outer join keeps messages that have no user row, with fb_id null.
        		if (chatType.equals(USER)) {
        			queryBuilder.setTables("messages LEFT OUTER JOIN " +
                			"(SELECT _id AS from_user_id, fb_id FROM users) AS users USING (from_user_id)");
        		} else {
        			queryBuilder.setTables("messages LEFT OUTER JOIN " +
                			"(SELECT _id AS author, fb_id FROM users) AS users USING (author)");
        		}
        		
        		// Reading a conversation marks it as read
        		SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        		ContentValues contentValues = new ContentValues();
        		
        		contentValues.put("unread", 0);
        		
        		// The caller's selectionArgs are bound to "_id = ?" on conversations, so they must
        		// hold just the conversation id. For args {"42"}, conversation 42's unread is set
        		// to 0 before its messages are read.
        		sqLiteDatabase.update("conversations", contentValues, "_id = ?", selectionArgs);  		
        		
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // Runs after any mark-as-read update above, on the same helper's database.
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(
        		sqLiteDatabase,
        		projection,
        		selection,
        		selectionArgs,
        		null,
        		null,
        		sortOrder);
        
        // Observers of this URI requery when notifyChange is called for it, as insert does for a
        // message URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        
        return cursor;
    }
 
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
    	
    	ContentValues cv;
      long id = 0;
      
      switch (sURIMatcher.match(uri)) {
        case USERS:
        	try {
        		// Users that have fb_id are inserted directly; insertOrThrow raises SQLException
        		// on a duplicate _id, and the catch turns that into an update of the existing row.
        		if (!values.containsKey("fb_id")) {
        			/* Without a Facebook id the user is requested from the server
        			 * and stored once the response arrives. */
        			getUser(values.getAsString("_id"), values.getAsInteger("chat_on"));
        			// Leaves before notifyChange; getUserHandler later calls insert again with
        			// fb_id set, and that call notifies.
        			break;
        		} else {
        			id = sqLiteDatabase.insertOrThrow("users", null, values);
        		}
        	} catch (SQLException e) {
        		sqLiteDatabase.update("users", values, "_id = ?", new String[]{values.getAsString("_id")});
        	}
        	getContext().getContentResolver().notifyChange(USERS_CONTENT_URI, null);
	  		break;
        case MESSAGES:
        	String sender = uri.getQueryParameter(SENDER);
        	String toDeviceId;
        	String fromDeviceId;
        	String messageBody;
        	String topActivityName = null;
        	// Zero-padded fields from largest to smallest sort in time order as text, which the
        	// ORDER BY date DESC in delete relies on. The same formatted time is used for the
        	// message date and the conversation last_date.
        	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        	Date date = new Date();
        	int unread = 0;
        	
        	// Overwrites any date the caller supplied.
        	values.put("date", dateFormat.format(date));
        	
        	// Outgoing message: the conversation is keyed by the recipient, to_user_id, and is
        	// left with unread 0.
        	if (sender.equals(ME)) {
        		try {
        			id = sqLiteDatabase.insertOrThrow("messages", null, values);
        		
        			getContext().getContentResolver().notifyChange(uri, null);
        		
	  				cv = new ContentValues();
	  				cv.put("_id", values.getAsString("to_user_id"));
	  				cv.put("unread", 0);
	  				cv.put("last_message", values.getAsString("body"));
	  				cv.put("last_date", dateFormat.format(date));
	  			
	  				try {
		  				// A new conversation row is inserted; if one already exists under that
		  				// _id, the catch updates it with the same values, which also resets unread
		  				// to 0.
		  				sqLiteDatabase.insertOrThrow("conversations", null, cv);
		  			} catch (SQLException e) {
		  				sqLiteDatabase.update("conversations", cv, "_id = ?", new String[]{values.getAsString("to_user_id")});
		  			}
        		} catch (SQLException e) {
        			// A failed message insert skips the conversation update and the notification,
        			// and the returned id stays 0.
        			break;
        		}
	  			
        	} else if (sender.equals(OTHER)) {
        		// Incoming message whose from_user_id the caller already set; the conversation is
        		// keyed by that sender.
        		topActivityName = uri.getQueryParameter(TOP_ACTIVITY_NAME);     		
	  			
        		try {
        			id = sqLiteDatabase.insertOrThrow("messages", null, values);
        		
        			// The message list is only notified when ChatActivity is the top activity.
        			if (topActivityName.equals(ChatActivity.class.getName())) {
        				getContext().getContentResolver().notifyChange(uri, null);
        			}
        		
        			cv = new ContentValues();
	  				cv.put("_id", values.getAsString("from_user_id"));
	  				// A new conversation starts at unread 1, whichever activity is on top.
	  				cv.put("unread", 1);
	  				cv.put("last_message", values.getAsString("body"));
	  				cv.put("last_date", dateFormat.format(date));
		  			
		  			try {
		  				sqLiteDatabase.insertOrThrow("conversations", null, cv);
		  			} catch (SQLException e) {
			    		// Increment the unread count unless the chat is open
		  				if (topActivityName.equals(ChatActivity.class.getName())) {
		  					// For an existing conversation the unread count grows by this amount.
		  					// With unread at 2, an InboxActivity on top gives 3, while an open
		  					// ChatActivity keeps 2 but still updates last_message and last_date.
		  					unread = 0;
		  				} else {
		  					unread = 1;
		  				}
				  		sqLiteDatabase.execSQL(
			    				"UPDATE conversations SET unread = unread + ?, last_message = ?, last_date = ? WHERE _id = ?",
			    				new Object[]{unread, values.get("body"), dateFormat.format(date), values.get("from_user_id")});
		  			}
		  		
		  			// Only the inbox or home screen gets a conversation notification; any other
		  			// top activity gets none here.
		  			if (topActivityName.equals(InboxActivity.class.getName())) {
		  				getContext().getContentResolver().notifyChange(CONVERSATIONS_CONTENT_URI, null);
		  			} else if (topActivityName.equals(HomeActivity.class.getName())) {
		  				getContext().getContentResolver().notifyChange(CONVERSATIONS_UNREAD_CONTENT_URI, null);
		  			}
        		} catch (SQLException e) {
        			break;
        		}
        	} else {
        		// values2 collects the fields for PushNotification, and is only filled when the
        		// sender is found by fb_id.
        		ContentValues values2 = new ContentValues();
        		
	  			messageBody = values.getAsString("body");
	  			topActivityName = uri.getQueryParameter(TOP_ACTIVITY_NAME);
	        	fromDeviceId = uri.getQueryParameter(FROM_FACEBOOK_USER_ID);
	        	toDeviceId = uri.getQueryParameter(TO_FACEBOOK_USER_ID);
	  			
	  			try {
	  				// Resolve the sender from its Facebook user id
		  			String rawQuery = "SELECT _id, fb_name FROM users WHERE fb_id = ? LIMIT 1";
		  			// Finds the sender's local row by fb_id; LIMIT 1 takes the first row if
		  			// several users share that fb_id.
		  			Cursor cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{fromDeviceId});
		  			
		  			// If no row matches, from_user_id and conversation_id stay as the caller sent
		  			// them and values2 stays empty.
		  			if (cursor.getCount() > 0) {
		  				cursor.moveToFirst();
		  				String fromUserId = cursor.getString(cursor.getColumnIndex("_id"));
		  				
		  				// The conversation is keyed by the sender's local id, matching the
		  				// conversation row written below.
		  				values.put("from_user_id", fromUserId);
		  				values.put("conversation_id", fromUserId);
		  				
		  				values2.put("from_user_id", fromUserId);
		  				values2.put("fb_id", fromDeviceId);
		  				values2.put("fb_name", cursor.getString(
			  					cursor.getColumnIndex("fb_name")));
		  				values2.put("body", messageBody);
		  				values2.put("chat_on", CommonUtilities.FACEBOOK);
		  			}
		  			cursor.close();
	  			
	  				// Resolve the recipient from its Facebook user id
	  				rawQuery = "SELECT _id, fb_name FROM users WHERE fb_id = ? LIMIT 1";
		  			cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{toDeviceId});
		  			
		  			if (cursor.getCount() > 0) {
		  				cursor.moveToFirst();
		  				// to_user_id is only set when a user row has the recipient's fb_id.
		  				values.put("to_user_id", cursor.getString(cursor.getColumnIndex("_id")));
	  				}
		  			cursor.close();
	  			
	  				id = sqLiteDatabase.insertOrThrow("messages", null, values);
	  			
	  				if (topActivityName.equals(ChatActivity.class.getName())) {
		  				getContext().getContentResolver().notifyChange(uri, null);
		  			}
	  			
		  			cv = new ContentValues();
	  				// Written the same way as an incoming message: new conversations start unread,
	  				// and existing ones grow by 0 or 1 depending on the top activity.
	  				cv.put("_id", values.getAsString("from_user_id"));
	  				cv.put("unread", 1);
	  				cv.put("last_message", values.getAsString("body"));
	  				cv.put("last_date", dateFormat.format(date));
		  			
		  			try {
		  				sqLiteDatabase.insertOrThrow("conversations", null, cv);
		  			} catch (SQLException e) {
		  				// Increment the unread count unless the chat is open
		  				if (topActivityName.equals(ChatActivity.class.getName())) {
		  					unread = 0;
		  				} else {
		  					unread = 1;
		  				}
			    		String rawUpdate = "UPDATE conversations SET unread = unread + ?, last_message = ?, last_date = ? WHERE _id = ?";
		  				sqLiteDatabase.execSQL(rawUpdate, 
			    				new Object[]{unread, values.get("body"), dateFormat.format(date), values.get("from_user_id")});
		  			}
		  		
		  			if (topActivityName.equals(InboxActivity.class.getName())) {
		  				getContext().getContentResolver().notifyChange(CONVERSATIONS_CONTENT_URI, null);
		  			} else if (topActivityName.equals(HomeActivity.class.getName())) {
		  				getContext().getContentResolver().notifyChange(CONVERSATIONS_UNREAD_CONTENT_URI, null);
		  			}
	  			
	  				// Built after the database writes; an SQLException in this branch jumps past
	  				// it, so no notification is created for a failed insert.
	  				PushNotification pushNotification = new PushNotification(getContext(), values2);
		  			pushNotification.execute();
	  			} catch (SQLException e) {
	  				break;
	  			}
        	}
        	
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
      }

      return Uri.parse(uri.getPath() + "/" + id);
    }
 
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
    	
    	int result = 0;
    	
    	switch (sURIMatcher.match(uri)) {
    		case USERS:
    			result = sqLiteDatabase.update("users", values, selection, selectionArgs);
    			break;
    		case USERS_ID:
    			// newId comes from values and oldId from the last path segment, but every where
    			// clause binds selectionArgs, so the caller must pass the old id there too, as
    			// getUserHandler does.
    			String topActivityName = uri.getQueryParameter(TOP_ACTIVITY_NAME);
    			String newId = values.getAsString("_id");
    			String oldId = uri.getLastPathSegment();
    			String whereClause = "_id = ?";
    			
    			// Replace the user's old id with the new one everywhere it is referenced. A user
    			// already stored under the new id keeps that row, and the old one is deleted.
    			result = sqLiteDatabase.updateWithOnConflict("users", values, whereClause, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
    			// With CONFLICT_IGNORE the re-key is skipped when newId already exists, leaving
    			// the old row in place. This delete removes it then, and matches nothing when the
    			// re-key succeeded.
    			sqLiteDatabase.delete("users", whereClause, selectionArgs);
    			
    			ContentValues cv = new ContentValues();
    			cv.put("from_user_id", newId);
    			cv.put("conversation_id", newId);
    			// Messages sent by the old user move to the new id in both sender and conversation
    			// columns.
    			sqLiteDatabase.update("messages", cv, "from_user_id = ?", selectionArgs);
    			
    			cv = new ContentValues();
    			cv.put("to_user_id", newId);
    			sqLiteDatabase.update("messages", cv, "to_user_id = ?", selectionArgs);
    			
    			cv = new ContentValues();
    			cv.put("conversation_id", newId);
    			// Catches outgoing messages whose conversation_id still names the old id after the
    			// sender update above.
    			sqLiteDatabase.update("messages", cv, "conversation_id = ?", selectionArgs);
    			
    			cv = new ContentValues();
    			cv.put("_id", values.getAsString("_id"));
    			// Re-keys the conversation; with CONFLICT_IGNORE an existing conversation under
    			// newId is kept as it is.
    			sqLiteDatabase.updateWithOnConflict("conversations", cv, whereClause, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
    			
    			// topActivityName must be in the URI. An open chat is told the id change by
    			// broadcast so it can switch ids, while the inbox is told to requery.
    			if (topActivityName.equals(ChatActivity.class.getName())) {
    				Intent intent = new Intent(BROADCAST);
		        	Bundle extras = new Bundle();
		        	extras.putString("oldId", oldId);
		        	extras.putString("newId", newId);
		        	intent.putExtras(extras);
		        	getContext().sendBroadcast(intent);
    			} else if (topActivityName.equals(InboxActivity.class.getName())) {
		  			getContext().getContentResolver().notifyChange(CONVERSATIONS_CONTENT_URI, null);
		  		}
    			
    			break;
    		case MESSAGES:
    			// Each message update is stamped with the current time in the same format used by
    			// insert.
    			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	        	Date date = new Date();
    			
    			values.put("date", dateFormat.format(date));
    			
    			result = sqLiteDatabase.update("messages", values, selection, selectionArgs);
    			
    			break;
	      	default:
	          	throw new IllegalArgumentException("Unknown URI: " + uri);
    	}
    	
    	// Runs for every matched case, after the case's own notifications.
    	getContext().getContentResolver().notifyChange(uri, null);
		
    	return result;
    }
 
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
    	int result = 0;
    	
    	switch (sURIMatcher.match(uri)) {
    		case CONVERSATIONS:
    			sqLiteDatabase.delete("conversations", selection, selectionArgs);
    			break;
    		case CONVERSATIONS_ID:
    			sqLiteDatabase.delete("conversations", selection, selectionArgs);
    			// The same selectionArgs are bound as conversation_id, so the caller's selection
    			// must take exactly the conversation id for both deletes to match.
    			sqLiteDatabase.delete("messages", "conversation_id = ?", selectionArgs);
    			getContext().getContentResolver().notifyChange(CONVERSATIONS_CONTENT_URI, null);
    			result = 1;
    			break;
    		case MESSAGES:
    			// No notification is sent for this case.
    			sqLiteDatabase.delete("messages", selection, selectionArgs);
    			break;
    		case MESSAGES_ID:
    			// The numeric path segment is not used; the caller's selection picks the rows, and
    			// the conversation to refresh comes from the conversationId query parameter.
    			String conversationId = uri.getQueryParameter(CONVERSATION_ID);   			
    			
    			String chatPreview = "";
    			String chatDate = "";
    			
    			sqLiteDatabase.delete("messages", selection, selectionArgs);
    			
    			getContext().getContentResolver().notifyChange(MESSAGES_CONTENT_URI, null);
    			
    			// Refresh the conversation preview with its latest remaining message
    			String rawQuery = "SELECT body, date FROM messages WHERE conversation_id = ? ORDER BY date DESC, _id DESC LIMIT 1";
    			// Ties on date, as with messages from the same second, go to the higher _id, which
    			// is the later insert.
    			Cursor cursor = sqLiteDatabase.rawQuery(rawQuery, new String[]{conversationId});
    			// With no messages left, the preview and date are set to empty strings rather than
    			// left stale.
    			if (cursor.getCount() > 0) {
	  				cursor.moveToFirst();
	  				chatPreview = cursor.getString(cursor.getColumnIndex("body"));
	  				chatDate = cursor.getString(cursor.getColumnIndex("date"));
	  			}
    			cursor.close();
    			
    			rawQuery = "UPDATE conversations SET last_message = ?, last_date = ? WHERE _id = ?";
    			sqLiteDatabase.execSQL(rawQuery, new String[]{chatPreview, chatDate, conversationId});
    			
    			result = 1;
    			break;
	      	default:
	          	throw new IllegalArgumentException("Unknown URI: " + uri);
    	}  	
      
      	return result;
    }
    
    /**
     * Reads credentials from ALLANIX_PREFS, builds the request parameters and hands them with
     * getUserHandler to JSONfunctions.execute; the result arrives in getUserHandler rather than
     * being returned.
     */
    private void getUser(String fromDeviceId, int chatOn) {	    	
    	JSONfunctions jsonFunctions;     
     
        // UID and ACCESS_TOKEN come back null if they were never stored.
        SharedPreferences allanixSharedPreferences = getContext().getSharedPreferences("ALLANIX_PREFS", Context.MODE_PRIVATE);
        mUid = allanixSharedPreferences.getString("UID", null);
        mAccessToken = allanixSharedPreferences.getString("ACCESS_TOKEN", null);
        
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("access_token", mAccessToken));
        params.add(new BasicNameValuePair("requesting_user_id", mUid));
        params.add(new BasicNameValuePair("requested_user_id", fromDeviceId));
        
        List<NameValuePair> from_params = new ArrayList<NameValuePair>(1);
        // chatOn is sent as a string in a separate list; getUserHandler later reads a "chatOn"
        // string from the message's data bundle.
        from_params.add(new BasicNameValuePair("chatOn", "" + chatOn));
       
        jsonFunctions = new JSONfunctions();
      
        jsonFunctions.execute("https://api.chatservice.example/get_user", params, from_params, getUserHandler);
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the provider, so
     * handleMessage runs on that thread.
     */
    final Handler getUserHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {    
    	  Bundle bundle = msg.getData();
    	  String chatOn = bundle.getString("chatOn");
    	  ContentValues values;
        
    	  try {
    		  /* JSON Parsing of data */
    		  JSONObject jsonResponse = new JSONObject(msg.obj.toString());
          
    		  /* Gets JSON variables */
    		  String fromDeviceId = jsonResponse.getString("id");
    		  // getString throws JSONException when a key is missing; the catch below then leaves
    		  // the database untouched.
    		  String fbId = jsonResponse.getString("fb_id");
    		  String fbName = jsonResponse.getString("fb_name");

    		  ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    		  // Takes the top activity of the most recent task, if any. Its class name decides
    		  // which observers update notifies.
    		  List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
    		  // An empty task list gives an empty class name, which matches no activity, so update
    		  // then sends only its own notifyChange.
    		  ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
    		  String topActivityName = componentInfo.getClassName();
    		  componentInfo.getPackageName();
          
    		  /* Replace the placeholder Facebook user or insert a new one */
    		  String whereClause = "_id = ?";
    		  // The placeholder id is "FACEBOOK_" plus fbId; for fbId 123 the row looked up is
    		  // FACEBOOK_123.
    		  String[] whereArgs = {"FACEBOOK_" + fbId};
    		  Cursor cursor = getContext().getContentResolver().query(USERS_CONTENT_URI, null, whereClause, whereArgs, null);
        
    		  // The result is saved before the cursor is closed, since the cursor cannot be read
    		  // after close.
    		  boolean moveToFirst = cursor.moveToFirst();
    		  cursor.close();
    		  
    		  if (moveToFirst) {
    			  values = new ContentValues();
    			  values.put("_id", fromDeviceId);
    			  whereClause = "_id = ?";
    			  whereArgs = new String[1];
    			  whereArgs[0] = "FACEBOOK_" + fbId;

    			  // Builds a USERS_ID URI such as users/FACEBOOK_123?topActivityName=…, whose last
    			  // segment is the old id; whereArgs carry the same id.
    			  Uri uri = Uri.parse(USERS_CONTENT_URI + "/FACEBOOK_" + fbId);
    			  Uri.Builder builder = uri.buildUpon();
    			  builder.appendQueryParameter(TOP_ACTIVITY_NAME, topActivityName);
    			  uri = builder.build();
        	
    			  // Goes through the USERS_ID path, which re-keys the placeholder and moves its
    			  // messages and conversation to the server id.
    			  getContext().getContentResolver().update(uri, values, whereClause, whereArgs);
    		  } else {
    			  values = new ContentValues();
    			  values.put("_id", fromDeviceId);
    			  values.put("fb_id", fbId);
    			  values.put("fb_name", fbName);
    			  values.put("chat_on", chatOn);
        	
    			  // fb_id is now set, so insert stores the row directly instead of contacting the
    			  // server again, and updates it on a duplicate _id.
    			  getContext().getContentResolver().insert(USERS_CONTENT_URI, values);
    		  }
      	} catch (JSONException e) {
    		  // Parse errors are only printed, and the user is not stored.
    		  e.printStackTrace();
    	}
      }
    };
    
    /**
     * Schema version 3; opening an older database runs onUpgrade, and a new one runs onCreate.
     */
    protected static final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "allanix" + ".db";
        private static final int DATABASE_VERSION = 3;

        /**
         * Shared by the create and update helpers below, which take no database argument.
         */
        private SQLiteDatabase DB = null;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Opening here runs onCreate or onUpgrade first when needed.
            DB = getWritableDatabase();
            // Runs on every construction, so every user starts inactive each time the provider is
            // created.
            updateUsersInactive();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Needed because onCreate runs inside the constructor's getWritableDatabase call
            // before DB is assigned there, and the create helpers read DB.
            DB = db;
            createUsersTable();
            createConversationsTable();
            createMessagesTable();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Checks are cumulative, so upgrading from version 1 to 3 runs both blocks in order.
        	// New databases already get these columns from the CREATE statements.
        	if (oldVersion <= 1 && newVersion > 1) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN file_thumbnail_url TEXT");
        		db.execSQL("ALTER TABLE conversations ADD COLUMN last_message_direction INTEGER");
            }
        	if (oldVersion <= 2 && newVersion > 2) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN author TEXT");
        		
        		// Existing messages get their sender as author
        		Cursor cursor = db.rawQuery("SELECT _id, from_user_id FROM messages", null);
        		
        		// moveToFirst is false when there are no messages; otherwise each row's
        		// from_user_id is copied into its author column.
        		if (cursor.moveToFirst()) {	
        			String id;
        			String from_user_id;
        			while (!cursor.isAfterLast()) {
        				id = cursor.getString(cursor.getColumnIndex("_id"));
        				from_user_id = cursor.getString(cursor.getColumnIndex("from_user_id"));
        				
        				ContentValues cv = new ContentValues();
        				cv.put("author", from_user_id);
        				db.update("messages", cv, "_id = ?", new String[]{id});
        				
        				cursor.moveToNext();
        			}
        		}
        		cursor.close();
            }
        }
        
        private void dropTable(String table) {
            DB.execSQL("DROP TABLE IF EXISTS " + table);
        }

        private void createUsersTable() {
            // _id is a TEXT primary key, so a duplicate id makes insertOrThrow in insert throw.
            String statement = "CREATE TABLE IF NOT EXISTS users ("
                + "_id TEXT PRIMARY KEY"
                + ", device_name TEXT"
                + ", device_address TEXT"
                + ", rssi INTEGER DEFAULT 0"
                + ", fb_id TEXT"
                + ", fb_name TEXT"
                + ", active INTEGER DEFAULT 0"
                + ", blocked INTEGER DEFAULT 0"
                + ", contact INTEGER DEFAULT 0"
                + ", chat_on INTEGER DEFAULT 0"
                + ", last_update TEXT"
                + ")";
            DB.execSQL(statement);
        }

        private void createConversationsTable() {
            // _id holds the other user's id, shared with users._id and messages.conversation_id.
            String statement = "CREATE TABLE IF NOT EXISTS conversations ("
                + "_id TEXT PRIMARY KEY"
                + ", unread INTEGER DEFAULT 0"
                + ", last_message TEXT"
                + ", last_message_direction INT"
                + ", last_date TEXT"
                + ")";
            DB.execSQL(statement);
        }
        
        private void createMessagesTable() {
            // AUTOINCREMENT row ids are the ids insert returns in its result URI.
            String statement = "CREATE TABLE IF NOT EXISTS messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", author TEXT"
                + ", from_user_id TEXT"
                + ", to_user_id TEXT"
                + ", body TEXT"
                + ", file_icon TEXT"
                + ", file_path TEXT"
                + ", file_size TEXT"
                + ", file_copy_ref TEXT"
                + ", file_link TEXT"
                + ", file_thumbnail_url TEXT"
                + ", file_downloaded INTEGER DEFAULT 0"
                + ", status TEXT"
                + ", date TEXT"
                + ", conversation_id TEXT"
                + ")";
            DB.execSQL(statement);
        }

        private void updateUsersInactive() {
            ContentValues values = new ContentValues();
            values.put("active", 0);
            // A null where clause updates every row.
            DB.update("users", values, null, null);
        }
    }
}
