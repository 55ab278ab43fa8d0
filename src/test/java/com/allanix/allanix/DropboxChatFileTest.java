/*
 * Tests the menu that a file message's balloon opens in the chat with Ben: opening a shared file
 * or folder, saving a received file to the linked account, posting to Facebook, and downloading to
 * the device. Each test seeds a message row with store and opens the chat through
 * DropboxShareTest's helpers. It then finds the row with row and picks a dialog item with choose.
 * Results are checked through started intents, toasts, files under the account's directory and the
 * message table. The After hook unlinks, so no test starts with a link left by another.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.dropbox.client2.android.AndroidAuthSession;
import com.sun.net.httpserver.HttpServer;
import com.facebook.Session;

@RunWith(RobolectricTestRunner.class)
public class DropboxChatFileTest {

	/**
	 * Runs after every test, passing or not, so a link made in one test cannot make the next one
	 * start linked.
	 */
	@org.junit.After
	public void unlink() {
		new AndroidAuthSession(null, null).unlink();
	}

	// Open a shared document from its balloon: the share link's Location, with ?dl=1
	@Test
	public void openSharedFile() throws Exception {
		File dir = DropboxBrowseTest.folder();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		String path = "/" + dir.getName() + "/a.txt";
		store(Support.ANA, path, "5 bytes", "me:" + path, "page_white_text");
		ChatActivity chat = DropboxShareTest.linkedChat();
		choose(chat, "a.txt", R.string.open_preview);
		Support.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent doc = shadowOf(chat).getNextStartedActivity();
		assertEquals(DropboxPreviewDocActivity.class.getName(), doc.getComponent().getClassName());
		assertEquals("https://www.dropbox.com/s/me" + path + "?dl=1", doc.getStringExtra("fileUrl"));
		// a link that can't be reached opens nothing and says so
		ShadowToast.reset();
		// Built directly rather than through the menu, so the link can point at a port that
		// refuses the connection.
		new DropboxPreview(chat, "page_white_text", "a.txt", null, refusedLink()).execute();
		Support.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Network error.  Try again.", ShadowToast.getTextOfLatestToast());
		// Checked after the toast, so the preview task has already ended and cannot start the
		// document screen later.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	// Open a shared folder from its balloon (rootPath "//folder"); a folder gone from Dropbox opens the browser
	@Test
	public void openSharedFolder() throws Exception {
		File dir = DropboxBrowseTest.folder();
		Files.write(new File(dir, "in.txt").toPath(), "x".getBytes());
		// The path is the bare folder, and the "folder" icon makes the balloon take the folder
		// branch instead of the document one.
		store(Support.ANA, "/" + dir.getName(), "0 bytes", "me:/" + dir.getName(), "folder");
		ChatActivity chat = DropboxShareTest.linkedChat();
		choose(chat, dir.getName(), R.string.open_preview);
		Intent open = shadowOf(chat).getNextStartedActivity();
		// A shared folder is expected to open in access mode 3; the AllaNix folder from Settings
		// uses 2.
		assertEquals(3, open.getIntExtra("dropboxAccessMode", 0));
		DropboxFileManagerActivity fm = Robolectric.buildActivity(DropboxFileManagerActivity.class, open).setup().get();
		ListView list = Support.loadedFiles(fm);
		assertEquals(1, list.getCount());
		assertEquals("in.txt", Support.item(list, 0).get("file_name"));
		// listFiles()[0] is in.txt, the only file written above; the folder must be empty before
		// delete() can remove it.
		dir.listFiles()[0].delete();
		dir.delete();
		// A second browser is built from the same intent, so it asks for the folder after it has
		// gone.
		DropboxFileManagerActivity gone = Robolectric.buildActivity(DropboxFileManagerActivity.class, open).setup().get();
		Support.waitFor(gone::isFinishing);
		assertEquals(Intent.ACTION_VIEW, shadowOf(gone).getNextStartedActivity().getAction());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// Save Ben's file while unlinked: link first, then the copy lands in /AllaNix; saving again is refused; a cancel is reported once
	@Test
	public void saveReceivedFile() throws Exception {
		// The nanoTime suffix gives each run a new name, so a copy left in /AllaNix by an earlier
		// run cannot trigger the "already exists" answer.
		String name = "t5-" + System.nanoTime() + ".txt";
		File ben = Support.dropbox("t5ben/" + name);
		ben.getParentFile().mkdirs();
		Files.write(ben.toPath(), "from ben".getBytes());
		// Signed in but unlinked, so the download button must first go through the Dropbox login.
		Support.signIn();
		new AndroidAuthSession(null, null).unlink();
		store(Support.BEN, "/" + name, "8 bytes", "t5ben:/" + name, "page_white_text");
		ActivityController<ChatActivity> controller = DropboxShareTest.chat();
		ChatActivity chat = controller.get();
		// The click starts the login for a result instead of saving. Completing that login through
		// the controller lets the waiting save go on.
		row(chat, name).findViewById(R.id.downloadButton).performClick();
		IntentForResult login = shadowOf(chat).getNextStartedActivityForResult();
		Support.dropboxLogin(controller, login.intent);
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(chat.getString(R.string.content_saved_on_dropbox), ShadowToast.getTextOfLatestToast());
		assertTrue(Support.dropbox("me/AllaNix/" + name).isFile());
		Cursor c = DropboxShareTest.message(chat, "t5ben:/" + name);
		// After the save, the row is marked downloaded and its file_path moves from Ben's path to
		// the copy in /AllaNix.
		assertEquals(1, c.getInt(c.getColumnIndex("file_downloaded")));
		assertEquals("/AllaNix/" + name, c.getString(c.getColumnIndex("file_path")));
		// the row, bound again as downloaded, has a download button that starts nothing
		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		// Position 0 holds the single message this test stored. The wait lasts until the list has
		// been rebound with the updated row.
		Support.waitFor(() -> {
			Cursor shown = (Cursor) list.getItemAtPosition(0);
			return shown.getInt(shown.getColumnIndex("file_downloaded")) == 1;
		});
		// View.performClick returns false when no click listener is set, so the rebound button has
		// none.
		assertFalse(row(chat, name).findViewById(R.id.downloadButton).performClick());
		ShadowToast.reset();
		choose(chat, name, R.string.save_on_dropbox);
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(chat.getString(R.string.this_file_already_exists), ShadowToast.getTextOfLatestToast());
		// a cancel before the copy runs: the cancel alone reports it
		PausedExecutorService queue = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(queue);
		ShadowToast.reset();
		choose(chat, name, R.string.save_on_dropbox);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first idle delivers the cancel on the main thread. runAll then runs the held copy,
		// and the second idle runs whatever it posted back.
		shadowOf(Looper.getMainLooper()).idle();
		queue.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// No toast at all is shown after the cancel.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	// Share a chat file on Facebook: the first tap asks for publish_actions, the second posts
	@Test
	public void shareOnFacebook() throws Exception {
		File dir = DropboxBrowseTest.folder();
		Files.write(new File(dir, "f.txt").toPath(), "f".getBytes());
		store(Support.ANA, "/" + dir.getName() + "/f.txt", "1 bytes", "me:/" + dir.getName() + "/f.txt", "page_white_text");
		ChatActivity chat = DropboxShareTest.linkedChat();
		// Opens a Facebook session that may show its login UI. The first share tap then only asks
		// for the publish permission.
		Session.openActiveSession(chat, true, null);
		choose(chat, "f.txt", R.string.share_on_facebook);
		Support.waitFor(() -> Session.getActiveSession().getPermissions().contains("publish_actions"));
		// The permission request posts nothing, so no toast appears yet.
		assertNull(ShadowToast.getTextOfLatestToast());
		choose(chat, "f.txt", R.string.share_on_facebook);
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(chat.getString(R.string.posted_on_facebook), ShadowToast.getTextOfLatestToast());
	}

	// SaveOnDevice: a successful download reports success; a cancel during it stops it
	@Test
	public void saveOnDevice() throws Exception {
		File dir = DropboxBrowseTest.folder();
		Files.write(new File(dir, "d.txt").toPath(), "device".getBytes());
		ChatActivity chat = DropboxShareTest.linkedChat();
		// External storage must be reported as mounted for the save to Downloads to go ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String name = "t5-" + System.nanoTime() + ".txt";
		// A db.tt link to the file seeded above. The copy is expected under this name in the
		// public Downloads directory.
		new SaveOnDevice(chat, "https://db.tt/me/" + dir.getName() + "/d.txt", name).execute();
		Support.waitFor(() -> ShadowToast.shownToastCount() > 0);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
		assertEquals("device", new String(Files.readAllBytes(saved.toPath())));
		assertEquals("Content saved in Downloads", ShadowToast.getTextOfLatestToast());
		// a cancel once the download has started stops it
		CountDownLatch asked = new CountDownLatch(1), clicked = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port, read back through getAddress.
		HttpServer link = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		link.createContext("/", x -> {
			asked.countDown();
			try {
				clicked.await();
			} catch (InterruptedException e) {
			}
			x.getResponseHeaders().set("Location", "https://www.dropbox.com/s/me/" + dir.getName() + "/d.txt");
			// A length of -1 tells HttpExchange that there is no body: the answer is only the
			// redirect to the share link.
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		link.start();
		ShadowToast.reset();
		new SaveOnDevice(chat, "http://127.0.0.1:" + link.getAddress().getPort() + "/", "c" + name).execute();
		// Blocks the test thread until the download has really started.
		asked.await();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Releases the held answer only after the cancel has been handled on the main thread.
		clicked.countDown();
		Support.waitFor(() -> ShadowToast.shownToastCount() > 0);
		link.stop(0);
		assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
		// a link that can't be reached says so
		ShadowToast.reset();
		new SaveOnDevice(chat, refusedLink(), "n" + name).execute();
		Support.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Network error.  Try again.", ShadowToast.getTextOfLatestToast());
	}

	/** A link to a port of this machine that nothing listens on. */
	private static String refusedLink() throws Exception {
		// Binding port 0 takes a free port. Closing the socket at the end of the try leaves
		// nothing listening there, so a connection is refused unless another socket takes the port
		// first.
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
	}

	/** A file message in the chat with Ben, sent by from (Ana or Ben), with a link made like DropboxGetCopyRef's. */
	private static void store(String from, String path, String size, String copyRef, String icon) {
		ContentValues v = new ContentValues();
		v.put("author", from);
		v.put("from_user_id", from);
		// The receiver is whichever of Ana and Ben did not send. The conversation is always Ben's,
		// matching the chat that the tests open.
		v.put("to_user_id", from.equals(Support.ANA) ? Support.BEN : Support.ANA);
		v.put("conversation_id", Support.BEN);
		// The body is the last path segment: "/d/a.txt" gives "a.txt", which row and choose later
		// match on.
		v.put("body", path.substring(path.lastIndexOf('/') + 1));
		v.put("file_icon", icon);
		v.put("file_path", path);
		v.put("file_size", size);
		v.put("file_copy_ref", copyRef);
		v.put("file_link", "https://db.tt/" + copyRef.replace(":", ""));
		v.put("status", 2);
		RuntimeEnvironment.getApplication().getContentResolver().insert(AllanixContentProvider.MESSAGES_CONTENT_URI
				.buildUpon().appendQueryParameter("sender", "other").appendQueryParameter("topActivityName", "none").build(), v);
	}

	private static View row(ChatActivity chat, String body) {
		// at is a one-slot array because the lambda cannot assign a local variable. It keeps the
		// matched position for after the wait.
		ListView list = (ListView) chat.findViewById(R.id.messagesList);
		int[] at = { -1 };
		// Polls until a row whose body equals the given text is loaded, since the list fills in
		// asynchronously.
		Support.waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				Cursor c = (Cursor) list.getItemAtPosition(i);
				if (body.equals(c.getString(c.getColumnIndex("body")))) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		return Support.child(list, at[0]);
	}

	/**
	 * Taps the row's balloon, then clicks the item of the resulting dialog whose text equals the
	 * given string resource. If no item matches, it fails with an AssertionError instead of
	 * clicking nothing.
	 */
	private static void choose(ChatActivity chat, String body, int item) {
		row(chat, body).findViewById(R.id.balloon).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().equals(chat.getString(item))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item");
	}
}
