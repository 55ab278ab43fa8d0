// Stands in for the Dropbox SDK v1 TokenPair: a key and a secret.
package com.dropbox.client2.session;

public abstract class TokenPair {
	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
