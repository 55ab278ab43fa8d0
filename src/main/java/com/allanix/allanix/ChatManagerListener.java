package com.allanix.allanix;

import org.jivesoftware.smack.Chat;

/**
 * Smack's ChatManagerListener, spelled out in full because this class hides it inside the package.
 */
public class ChatManagerListener implements org.jivesoftware.smack.ChatManagerListener {

	private MessageListener mMessageListener;
	private ChatManagerImpl mChatManagerImpl;

	public ChatManagerListener(MessageListener messageListener, ChatManagerImpl chatManagerImpl) {
		mMessageListener = messageListener;
		mChatManagerImpl = chatManagerImpl;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// A chat created locally already got its listener from createChat; one the peer starts
		// gets the shared MessageListener here.
		if (!createdLocally) {
			chat.addMessageListener(mMessageListener);
		}
		mChatManagerImpl.addChat(chat);
	}
}
