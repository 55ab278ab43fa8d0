// Stands in for the Facebook SDK 3.x WebDialog (apprequests only). No page is shown: show() sends
// POST me/apprequests with the builder's parameters and the session's token, then calls the
// OnCompleteListener on the main Looper with a Bundle holding "request" and "to[0]", "to[1]"...,
// or with a FacebookException on error.
package com.facebook.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session != null ? session : Session.getActiveSession();
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		new Request(session, "me/apprequests", parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (listener == null) {
					return;
				}
				if (response.getError() != null) {
					listener.onComplete(null, response.getError().getException());
					return;
				}
				JSONObject json = response.getGraphObject().getInnerJSONObject();
				Bundle values = new Bundle();
				values.putString("request", json.optString("request", null));
				JSONArray to = json.optJSONArray("to");
				for (int i = 0; to != null && i < to.length(); i++) {
					values.putString("to[" + i + "]", to.optString(i));
				}
				listener.onComplete(values, null);
			}
		}).executeAsync();
	}
}
