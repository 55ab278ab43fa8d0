package com.allanix.allanix;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;

/**
 * SessionHandler over the chats handed in by ChatManagerListener, keyed by the bare address of the
 * peer ("-<fb id>@chat.facebook.com"). Messages can only go to a peer whose chat is already known.
 */
public class ChatManagerImpl implements SessionHandler {

	private static final String TAG = "ChatManagerImpl";

	private MessageListener mMessageListener;
	private final HashMap<String, Chat> mChats = new HashMap<String, Chat>();
	private Chat mSessionChat;

	public ChatManagerImpl(MessageListener messageListener) {
		mMessageListener = messageListener;
		mMessageListener.sessionHandler = this;
	}

	/**
	 * Called by ChatManagerListener for every chat created on the connection.
	 */
	synchronized void addChat(Chat chat) {
		mChats.put(StringUtils.parseBareAddress(chat.getParticipant()), chat);
	}

	/**
	 * Makes the chat with fromUserId the one sendMessage(body) writes to.
	 */
	@Override
	public synchronized void startSession(String fromUserId) {
		mSessionChat = mChats.get(StringUtils.parseBareAddress(fromUserId));
	}

	@Override
	public synchronized void sendMessage(String body) {
		send(mSessionChat, body);
	}

	@Override
	public synchronized void sendMessage(String userId, String body) {
		send(mChats.get(StringUtils.parseBareAddress(userId)), body);
	}

	@Override
	public synchronized void stopSession() {
		mSessionChat = null;
	}

	private void send(Chat chat, String body) {
		if (chat == null) {
			Log.d(TAG, "No chat for this user, message dropped");
			return;
		}
		try {
			chat.sendMessage(body);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
}
