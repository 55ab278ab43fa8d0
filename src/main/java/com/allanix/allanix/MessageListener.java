/*
 * Logs incoming chat packets and does nothing else with them. A chat message with no body is
 * logged as typing, and one with a body is logged with short sender and receiver ids. Messages of
 * any other type are logged raw.
 */
package com.allanix.allanix;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class MessageListener implements org.jivesoftware.smack.MessageListener {

	private static final String TAG = "MessageListener";
	SessionHandler sessionHandler;
	
	@Override
	public void processMessage(Chat chat, Message message) {
		
    	if (message.getType() == Message.Type.chat) {
    		if (message.getBody() == null) {
				String from = message.getFrom();
    			Log.d(TAG, from + " is typing...");
    		} else {
				// Splitting on - or @ takes the second piece, so an address shaped like a-b@c
				// gives b. An address with neither character throws here.
				String[] tempFrom = message.getFrom().split("[-@]");
				String from = tempFrom[1];
				String[] tempTo = message.getTo().split("[-@]");
				String to = tempTo[1];
		    	Log.d(TAG, "Message received from: " + from + " to: " + to + " body: " + message.getBody() + ", type: " + message.getType());
    		}
    	} else {
	    	Log.d(TAG, "Message received from: " + message.getFrom() + " body: " + message.getBody() + ", type: " + message.getType());
    	}
	}
}
