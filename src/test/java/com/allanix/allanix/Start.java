package com.allanix.allanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher under Robolectric, its host here, against the
 * stub server, and prints each screen a new user sees. Not a test: `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Support.server();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Support.waitFor(() -> main.isFinishing() || !texts(main).contains(main.getString(R.string.signing_in)));
		print(main);
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			return;
		}
		Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// The contacts page fills in once Facebook and the AllaNix server have answered.
		long end = System.currentTimeMillis() + 10000;
		Support.waitFor(() -> texts(home).size() > 4 || System.currentTimeMillis() > end);
		print(home);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity)));
	}

	private static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
