/*
 * Names the users table and its columns, plus _ID and _COUNT from BaseColumns. UserInfoFragment
 * selects rows by _ID when it writes BLOCKED.
 */
package com.allanix.allanix;

import android.provider.BaseColumns;

public interface UsersTable extends BaseColumns {
	String TABLE_NAME 			= "users";
	String FB_ID 				= "fb_id";
	String FB_NAME 				= "fb_name";
	String DEVICE_NAME 			= "device_name";
	String DEVICE_ADDRESS 		= "device_address";
	String RSSI 				= "rssi";
	String ACTIVE 				= "active";
	String CHAT_ON 				= "chat_on";
	String BLOCKED 				= "blocked";
	String CONTACT 				= "contact";
	String LAST_UPDATE 			= "last_update";
}
