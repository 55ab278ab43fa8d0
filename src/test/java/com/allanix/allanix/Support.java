package com.allanix.allanix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: waiting for the stub server and for replies, and the signed-in identity.
 */
final class Support {

	/** Ana Lima (fb 100001), as the stub server's world.txt registers her. */
	static final String ANA = "5000000000000000000186a1";
	static final String BEN = "5000000000000000000186a2";
	static final String DAN = "5000000000000000000186a4";

	private static Context application;

	private Support() {
	}

	/** Runs the main looper until the condition holds, or fails after 30 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The stub server is started by Maven beside the tests; this waits until it answers. It also creates the
	 * content provider on the main thread, as Android does at the process start (Robolectric would create it
	 * lazily on whichever thread first asks, and the provider makes Handlers).
	 */
	static void server() {
		if (RuntimeEnvironment.getApplication() != application) {
			application = RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(AllanixContentProvider.class, "com.allanix.allanix.proxtomecontentprovider");
		}
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 5222)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					fail("stub server not up");
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					throw new RuntimeException(e2);
				}
			}
		}
	}

	/** Writes the identity MainActivity stores after a login as fb user 100001, and Allanix.setPrefs. */
	static void signIn() {
		server();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CommonUtilities.ALLANIX_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CommonUtilities.UID, ANA).putString(CommonUtilities.ACCESS_TOKEN, "ALX-100001")
				.putString(CommonUtilities.FB_ACCESS_TOKEN, "EAA-ana").putString(CommonUtilities.FB_ID, "100001")
				.putString(CommonUtilities.FB_NAME, "Ana Lima").commit();
		Allanix.setPrefs(ANA, "ALX-100001", "EAA-ana");
	}
}
