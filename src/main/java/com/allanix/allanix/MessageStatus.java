package com.allanix.allanix;

/**
 * This enumeration holds the different possible states a message can have.
 */
public enum MessageStatus {
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes those values.
	 */
	PENDING, // Indicates that the message is being sent to XMPP server
	SENT, // Indicates that the message has been sent
	RECEIVED, // Indicates the message has been received
	BLOCKED // Indicates that the user has been blocked by the recipient user
}
