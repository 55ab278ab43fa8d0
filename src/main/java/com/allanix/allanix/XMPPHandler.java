/*
 * Opens a Facebook chat XMPP connection synchronously with the same server, port and SASL
 * mechanism as XMPPConnect. It returns the logged-in connection, or null when connecting or login
 * throws an XMPPException. The network work runs in the calling thread, so the caller blocks until
 * it ends.
 */
package com.allanix.allanix;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XMPPHandler {
	
	private XMPPConnection mConnection;
	
	public XMPPConnection connect(String username, String password) {

		ConnectionConfiguration configuration = new ConnectionConfiguration("chat.facebook.com", 5222);
		configuration.setSASLAuthenticationEnabled (true);
		XMPPConnection mConnection = new XMPPConnection(configuration);
		try{
			SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
			mConnection.connect();
			mConnection.login(username, password);
			
		}catch(XMPPException e){
			mConnection.disconnect();
			e.printStackTrace();
			mConnection = null;
		}
		return mConnection;
	}
}
