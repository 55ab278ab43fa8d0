/*
 * Three presence states, with no fields, methods or constructors.
 */
package com.allanix.allanix;

public enum FacebookPresence {

	ONLINE, AWAY, OFFLINE
	
}
