// Stands in for the Dropbox SDK v1 Session interface: link state and access token of a session.
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { DROPBOX, APP_FOLDER }

	boolean isLinked();

	void unlink();

	/** The linked account's token pair, null while unlinked. */
	AccessTokenPair getAccessTokenPair();
}
