/*
 * Chat session contract: start with a peer, send messages, stop.
 */
package com.allanix.allanix;

public interface SessionHandler {
	public void startSession(String fromUserId);
	public void sendMessage(String body);
	public void sendMessage(String userId, String body);
	public void stopSession();		
}
