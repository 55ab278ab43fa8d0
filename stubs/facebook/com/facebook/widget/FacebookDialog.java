// Stands in for the Facebook SDK 3.x FacebookDialog (native share dialog). No Facebook app is
// installed here: canPresentShareDialog is always false, so the app posts through a Graph Request.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {
	static final String COMPLETION_GESTURE = "completionGesture";

	public static class PendingCall {
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context) {
		return false;
	}

	public PendingCall present() {
		return new PendingCall();
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result != null ? result.getString(COMPLETION_GESTURE) : null;
	}
}
