// Stands in for the Facebook SDK 3.x Request: one Graph call to https://graph.facebook.com/<path>
// with the session's access_token (in the query for GET, in the form body for POST), over
// HttpURLConnection. A Graph error or a connection failure comes back as the Response's
// FacebookRequestError.
package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {
	private static final String TAG = "FacebookRequest";
	static final String GRAPH_URL = "https://graph.facebook.com/";

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	/** GET me/friends; the callback gets the "data" list, or null on error. */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(toUsers(response), response);
				}
			}
		});
	}

	private static List<GraphUser> toUsers(Response response) {
		if (response.getGraphObject() == null) {
			return null;
		}
		JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
		if (data == null) {
			return null;
		}
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject user = data.optJSONObject(i);
			if (user != null) {
				users.add(new JsonGraphObject(user));
			}
		}
		return users;
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
	}

	public final RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	void deliver(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/** Sends the request on the calling thread. */
	Response send() {
		try {
			String query = encode();
			String url = GRAPH_URL + graphPath;
			if (httpMethod == HttpMethod.GET && query.length() > 0) {
				url += (graphPath.contains("?") ? "&" : "?") + query;
			}
			Log.d(TAG, httpMethod + " " + GRAPH_URL + graphPath);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(httpMethod.name());
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (httpMethod != HttpMethod.GET) {
				byte[] body = query.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in != null ? read(in) : "";
			connection.disconnect();
			// A body that is not a JSON object, such as a bare true or an array, throws here and
			// comes back as a code -1 error, whereas the SDK's Request wraps a non-object result
			// in a GraphObject under the key FACEBOOK_NON_JSON_RESULT.
			JSONObject json = new JSONObject(text.length() > 0 ? text : "{}");
			JSONObject error = json.optJSONObject("error");
			if (error != null || code >= 400) {
				if (error == null) {
					error = new JSONObject();
				}
				return new Response(null, new FacebookRequestError(error.optInt("code", code),
						error.optString("type", null), error.optString("message", "HTTP " + code), null));
			}
			return new Response(new JsonGraphObject(json), null);
		} catch (IOException e) {
			Log.w(TAG, graphPath + ": " + e);
			return new Response(null, new FacebookRequestError(-1, null, e.toString(), e));
		} catch (JSONException e) {
			Log.w(TAG, graphPath + ": " + e);
			return new Response(null, new FacebookRequestError(-1, null, e.toString(), e));
		}
	}

	private String encode() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value != null) {
				append(query, key, value instanceof String[] ? join((String[]) value) : value.toString());
			}
		}
		// The SDK's own Request also puts sdk=android and format=json into every call; this stub
		// sends only the caller's parameters and the session token.
		String token = session != null ? session.getAccessToken() : null;
		if (token != null && !parameters.containsKey("access_token")) {
			append(query, "access_token", token);
		}
		return query.toString();
	}

	private static String join(String[] values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			if (joined.length() > 0) {
				joined.append(',');
			}
			joined.append(value);
		}
		return joined.toString();
	}

	private static void append(StringBuilder query, String key, String value) throws UnsupportedEncodingException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	@Override
	public String toString() {
		return "Request{" + httpMethod + " " + graphPath + "}";
	}
}
