// Stands in for the Facebook SDK 3.x RequestAsyncTask: runs its Requests one after another on a
// background thread, then calls their callbacks on the main Looper, after execute() has returned.
// A task cancelled before the replies arrive calls no callback.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;
	private volatile boolean cancelled;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public final RequestAsyncTask execute() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Response> responses = new ArrayList<Response>();
				for (Request request : requests) {
					responses.add(request.send());
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							return;
						}
						for (int i = 0; i < requests.length; i++) {
							requests[i].deliver(responses.get(i));
						}
					}
				});
			}
		}, "FacebookRequest").start();
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
