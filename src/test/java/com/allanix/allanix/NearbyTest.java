/*
 * Robolectric tests of the Nearby page inside HomeActivity: Bluetooth discovery broadcasts, the
 * discoverable prompt, pull-to-refresh, search, the + button and tapping a row. Each test signs in
 * and builds the home screen through home(), then turns the pager to page 1 with showNearby.
 * Nearby users are seeded as users rows with active = 1, and rows are read by asking the adapter
 * for fresh views. Some checks call the test server through Support.post. GetNearbyUsersService,
 * when a test starts it, is kept in the service field and destroyed after the test.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	/**
	 * Set only by startService. Tests that never start the service leave it null, hence the null
	 * check in stopService.
	 */
	private ServiceController<GetNearbyUsersService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	// Named devices found are reported (set_nearby_users), discovery restarts, and the
	// service fills the list from get_nearby_users; a device with no name is skipped.
	@Test
	public void discoveredDevicesFillNearbyList() {
		// Empties the server's nearby list first, so only devices found in this test can come
		// back.
		Support.post("clean_nearby_list", "access_token", "ALX-100001", "user_id", Support.ANA);
		HomeActivity home = home();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Building the home screen has already started Bluetooth discovery.
		assertTrue(adapter.isDiscovering());
		found(home, "00:11:22:33:44:04", "Dan phone");
		// A device with a null name; only the named Dan device should end up in the list.
		found(home, "00:11:22:33:44:02", null);
		// Stops discovery and then announces its end. Once the main looper has run the receiver,
		// discovery is running again, which shows the app restarts it.
		adapter.cancelDiscovery();
		home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isDiscovering());
		ListView list = showNearby(home);
		startService(home);
		// The reply matched only Dan's address, and the page shows his name upper-cased.
		Support.waitFor(() -> names(list).equals(List.of("DAN RUIZ")));
	}

	// The Nearby page asks to make the phone discoverable; a scan-mode drop asks again.
	@Test
	public void nearbyPageAsksForDiscoverable() {
		HomeActivity home = home();
		// No discoverable request is made before the Nearby page is shown.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		showNearby(home);
		Intent prompt = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, prompt.getAction());
		// The request asks for duration 0.
		assertEquals(0, prompt.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
		// After the user declines, a scan-mode broadcast dropping to CONNECTABLE must start a
		// second request.
		shadowOf(home).receiveResult(prompt, Activity.RESULT_CANCELED, null);
		home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(home).getNextStartedActivityForResult());
	}

	// No prompt when the phone is already discoverable.
	@Test
	public void noPromptWhenDiscoverable() {
		HomeActivity home = home();
		// The scan mode is set after the home screen is built but before the page is shown. The
		// page must read it at that point and skip the prompt.
		shadowOf(BluetoothAdapter.getDefaultAdapter())
				.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		showNearby(home);
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	// A pull empties the list at once and clears the server's nearby list.
	@Test
	public void pullResetsNearbyList() {
		HomeActivity home = home();
		ListView list = showNearby(home);
		nearbyUser(home, Support.DAN, "100004", "Dan Ruiz");
		Support.waitFor(() -> names(list).size() == 1);
		// Puts a device on the server's list, so the pull has something to clear there.
		Support.post("set_nearby_users", "access_token", "ALX-100001", "user_id", Support.ANA,
				"nearby_users_mac", "[{\"device_address\":\"00:11:22:33:44:04\"}]");
		// The pull-to-refresh view is the list's grandparent; it is handed to ContactsTest.pull.
		ContactsTest.pull((PullToRefreshListView) list.getParent().getParent());
		// Both the local list and the server's get_nearby_users reply ("[]") must be empty.
		Support.waitFor(() -> names(list).isEmpty()
				&& Support.post("get_nearby_users", "access_token", "ALX-100001", "user_id", Support.ANA).equals("[]"));
	}

	// The search box filters the nearby page by name, and only nearby users.
	@Test
	public void searchFiltersNearbyUsers() {
		HomeActivity home = home();
		ListView list = showNearby(home);
		nearbyUser(home, Support.DAN, "100004", "Dan Ruiz");
		ContentValues ben = new ContentValues();
		ben.put("_id", Support.BEN);
		ben.put("fb_id", "100002");
		ben.put("fb_name", "Ben Costa");
		ben.put("contact", 1);
		// Ben is a contact but not active, so the Nearby page must leave him out.
		home.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, ben);
		EditText search = (EditText) home.findViewById(R.id.searchEditText);
		// "dAN" matches "Dan Ruiz" regardless of case.
		search.setText("dAN");
		Support.waitFor(() -> names(list).equals(List.of("DAN RUIZ")));
		search.setText("zzz");
		Support.waitFor(() -> names(list).isEmpty());
		// "n" also occurs in "Ben Costa", yet only Dan shows, because Ben is not nearby.
		search.setText("n");
		Support.waitFor(() -> names(list).equals(List.of("DAN RUIZ")));
	}

	// The + button makes the user a contact; for an unknown user (server error) the + comes back.
	@Test
	public void plusButtonAddsContact() {
		HomeActivity home = home();
		ListView list = showNearby(home);
		// A user id the server does not know, so adding him fails.
		nearbyUser(home, "5000000000000000000fffff", "1048575", "Ghost");
		nearbyUser(home, Support.BEN, "100002", "Ben Costa");
		Support.waitFor(() -> names(list).size() == 2);
		// Row 1 is Ghost and row 2 is Ben, as the checks at the end confirm.
		row(list, 1).findViewById(R.id.addContact).performClick();
		View plus = row(list, 2).findViewById(R.id.addContact);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		// The + hides as soon as it is tapped, before the server answers. The wait below checks
		// that a freshly built row keeps it hidden.
		assertEquals(View.GONE, plus.getVisibility());
		Support.waitFor(() -> row(list, 2).findViewById(R.id.addContact).getVisibility() == View.GONE);
		assertEquals(1, contact(home, Support.BEN));
		assertEquals(0, contact(home, "5000000000000000000fffff"));
		// The server error turned Ghost's + back on, and his contact flag stays 0.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.addContact).getVisibility());
	}

	// A tap on a nearby row opens the chat with that user.
	@Test
	public void nearbyRowOpensChat() {
		HomeActivity home = home();
		ListView list = showNearby(home);
		nearbyUser(home, Support.DAN, "100004", "Dan Ruiz");
		Support.waitFor(() -> names(list).size() == 1);
		// Position 1 is the first user row, the same first row that names() reads.
		list.performItemClick(null, 1, 1);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(Support.DAN, chat.getStringExtra("_id"));
		assertEquals(Support.DAN, chat.getStringExtra("conversation_id"));
		assertEquals("100004", chat.getStringExtra("fb_id"));
		assertEquals("DAN RUIZ", chat.getStringExtra("fb_name"));
		assertEquals(0, chat.getIntExtra("chat_on", -1));
	}

	private static HomeActivity home() {
		Support.signIn();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Turns to the Nearby page and returns its list. */
	private static ListView showNearby(HomeActivity home) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		NearbyFragment fragment = (NearbyFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.usersList)).getRefreshableView();
	}

	/** Starts the service the Nearby page asked for, as the system would. */
	private void startService(HomeActivity home) {
		// The screen may start other services first, so skip them until GetNearbyUsersService
		// comes up.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(GetNearbyUsersService.class.getName()));
		service = Robolectric.buildService(GetNearbyUsersService.class, intent).create().startCommand(0, 1);
	}

	private static void found(HomeActivity home, String address, String name) {
		// A fake device with this address; its name is set on the shadow.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** A user row as the get_nearby_users reply stores it. */
	private static void nearbyUser(HomeActivity home, String id, String fbId, String name) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("fb_id", fbId);
		values.put("fb_name", name);
		values.put("active", 1);
		home.getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);
	}

	private static int contact(HomeActivity home, String id) {
		Cursor c = home.getContentResolver().query(AllanixContentProvider.USERS_CONTENT_URI,
				new String[] { "contact" }, "_id = ?", new String[] { id }, null);
		// Assumes the row exists; returns its contact flag, 1 after a successful add.
		c.moveToFirst();
		int contact = c.getInt(0);
		c.close();
		return contact;
	}

	private static View row(ListView list, int position) {
		// Builds a new view with no recycled one. It therefore shows current data, even for rows
		// not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Skips header and footer views, so only user rows are named.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.username)).getText().toString());
		}
		return names;
	}
}
