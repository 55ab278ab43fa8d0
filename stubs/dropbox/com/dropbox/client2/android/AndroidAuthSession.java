// Stands in for the Dropbox SDK v1 AndroidAuthSession. Linking succeeds at once with no login screen:
// startAuthentication records a process-wide result (as the SDK's static AuthActivity result) for the account
// named by the dropbox.account system property (default "me"); finishAuthentication links the session with the
// token pair key = secret = that account name; unlink clears the session and that result.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	/** Account of the last successful authentication, null when none. Shared by all sessions. */
	private static volatile String sAuthResult;

	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		sAuthResult = System.getProperty("dropbox.account", "me");
	}

	public boolean authenticationSuccessful() {
		return sAuthResult != null;
	}

	/** Links this session with the last authentication result and returns the account name. */
	public String finishAuthentication() throws IllegalStateException {
		String account = sAuthResult;
		if (account == null) {
			throw new IllegalStateException("No authentication result");
		}
		mAccessTokenPair = new AccessTokenPair(account, account);
		return account;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		mAccessTokenPair = null;
		sAuthResult = null;
	}
}
