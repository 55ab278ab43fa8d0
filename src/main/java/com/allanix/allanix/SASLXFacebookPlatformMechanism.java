package com.allanix.allanix;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * SASL X-FACEBOOK-PLATFORM. login(username, password) passes the app id as the username and the
 * user's access token as the password. The server's challenge is a base64 query string with
 * method and nonce; the answer echoes both with the token and app id.
 * Smack creates it by reflection, so the class and its one-argument constructor must be public.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	private String mApiKey;
	private String mAccessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	/**
	 * Replaces the inherited version, which needs a javax.security.sasl client that does not exist
	 * for this mechanism. The auth element carries no initial response.
	 */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		mApiKey = apiKey;
		mAccessToken = accessToken;
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		String decoded = new String(StringUtils.decodeBase64(challenge), "UTF-8");
		HashMap<String, String> parameters = new HashMap<String, String>();
		for (String pair : decoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		// method and nonce are echoed back as they came.
		String response = "method=" + parameters.get("method")
				+ "&nonce=" + parameters.get("nonce")
				+ "&access_token=" + mAccessToken
				+ "&api_key=" + mApiKey
				+ "&call_id=0&v=1.0";
		getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
	}
}
