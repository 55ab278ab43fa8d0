// Stands in for the Facebook SDK 3.x AccessToken: a token string with its expiry and permissions,
// handed to Session.openActiveSessionWithAccessToken.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
	final String token;
	final Date expires;
	final List<String> permissions;

	AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime, permissions);
	}
}
