// Stands in for the Dropbox SDK v1 AppKeyPair: the app's key and secret (not checked here).
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
