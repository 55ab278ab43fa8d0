/*
 * Names the messages table and its columns as string constants. Through BaseColumns it also
 * carries _ID and _COUNT, so code that addresses this table can take every column name from here.
 */
package com.allanix.allanix;

import android.provider.BaseColumns;

/**
 * This interface defines constants that AllaNix Content Provider does use.
 */
public interface MessagesTable extends BaseColumns {

	public static final String TABLE_NAME = "messages";
	public static final String CONVERSATION_ID = "conversation_id";
	public static final String FROM_USER_ID = "from_user_id";
	public static final String TO_USER_ID = "to_user_id";
	public static final String AUTHOR = "author";
	public static final String BODY = "body";
	public static final String DATE = "date";
	public static final String FILE_LINK = "file_link";
	public static final String FILE_PATH = "file_path";
	public static final String FILE_SIZE = "file_size";
	public static final String FILE_DOWNLOADED = "file_downloaded";
	public static final String FILE_ICON = "file_icon";
	public static final String FILE_THUMBNAIL_URL = "file_thumbnail_url";
	public static final String FILE_COPY_REF = "file_copy_ref";
	public static final String STATUS = "status";
	
}
