/*
 * Column names of the conversations table; extending BaseColumns also brings in the _ID and _COUNT
 * names.
 */
package com.allanix.allanix;

import android.provider.BaseColumns;

public interface ConversationsTable extends BaseColumns {
	public static final String TABLE_NAME = "conversations";
	
	public static final String LAST_MESSAGE_ID = "last_message_id";
	public static final String LAST_MESSAGE = "last_message";
	public static final String LAST_MESSAGE_DIRECTION = "last_message_direction";
	public static final String LAST_DATE = "last_date";
	public static final String UNREAD = "unread";
}
