/*
 * Wraps one chat with a single user on an existing XMPP connection. The constructor opens the chat
 * and registers this object as its listener, so processMessage logs every message the chat
 * receives, and sendMessage sends text into that same chat.
 */
package com.allanix.allanix;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class messageProcessor implements org.jivesoftware.smack.MessageListener {

    private static final String TAG = "messageProcessor";
    /**
     * Created once in the constructor; every sendMessage call uses it.
     */
    Chat chat;

    public messageProcessor(String username, XMPPConnection connection) {
        ChatManager chatmanager = connection.getChatManager();
        chat = chatmanager.createChat(username, this);
    }

    public void processMessage(Chat chat, Message message) {

        if (message.getType() == Message.Type.chat) {

            // A chat message without a body is logged as the sender typing, not as a received
            // message.
            if (message.getBody() == null){
                Log.d(TAG, message.getFrom() + " is typing...");
            } else {
                Log.d(TAG, "Message received from: " + message.getFrom()
                        + " body: " + message.getBody() + ", type: " + message.getType());
            }

        } else {
            Log.d(TAG, "Message received from: " + message.getFrom()
                    + " body: " + message.getBody() + ", type: " + message.getType());
        }
    }

    public void sendMessage(String message) throws XMPPException {
        chat.sendMessage(message);
    }

}
