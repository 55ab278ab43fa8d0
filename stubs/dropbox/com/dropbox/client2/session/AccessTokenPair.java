// Stands in for the Dropbox SDK v1 AccessTokenPair. Here key = secret = the account name, which names the
// account's folder under the dropbox.root system property.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
