/*
 * Tests sharing into the chat with Ben: linking Dropbox from the attachment button, sending a file
 * picked in the Dropbox browser, a file that vanishes before Send, a gallery picture and a camera
 * photo. The share sources are driven by menu. Pick results are fed back to the chat with
 * receiveResult, confirm finds the confirmation panel, and message waits for the stored row. chat,
 * linkedChat, confirm and message are package-visible and also used by DropboxChatFileTest. Media
 * is registered under the media store's authority. It answers the gallery lookup with the picture
 * path that a test sets, and answers the camera's file scan.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.dropbox.client2.android.AndroidAuthSession;

@RunWith(RobolectricTestRunner.class)
public class DropboxShareTest {

	/**
	 * Runs after every test so each one starts unlinked.
	 */
	@org.junit.After
	public void unlink() {
		new AndroidAuthSession(null, null).unlink();
	}

	// The attachment button links Dropbox first, then the share menu opens and the link stays
	@Test
	public void linkFromChatOpensShareMenu() {
		Support.signIn();
		new AndroidAuthSession(null, null).unlink();
		ActivityController<ChatActivity> controller = chat();
		ChatActivity chat = controller.get();
		chat.findViewById(R.id.attachmentButton).performClick();
		IntentForResult login = shadowOf(chat).getNextStartedActivityForResult();
		// Login from the chat uses request code 10; the Dropbox file pick below uses 1.
		assertEquals(10, login.requestCode);
		Support.dropboxLogin(controller, login.intent);
		// The Dropbox button appears only once the share menu has opened after the login.
		Support.waitFor(() -> chat.findViewById(R.id.dropboxButton) != null);
		assertTrue(Support.dropboxPrefs().getBoolean("DB_LOGGED_IN", false));
		chat.findViewById(R.id.attachmentButton).performClick();
		// The link persists, so a second tap opens the menu without starting another login.
		assertNull(shadowOf(chat).getNextStartedActivityForResult());
	}

	// Share a Dropbox picture: attach button, confirmation, Send, a file message with link and thumbnail
	@Test
	public void shareDropboxFile() throws Exception {
		File dir = DropboxBrowseTest.folder();
		DropboxBrowseTest.png(new File(dir, "p.png"));
		ChatActivity chat = linkedChat();
		menu(chat, R.id.dropboxButton);
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(1, pick.requestCode);
		DropboxFileManagerActivity fm = Robolectric.buildActivity(DropboxFileManagerActivity.class, pick.intent).setup().get();
		Support.waitFor(() -> Support.row(Support.files(fm), dir.getName()) >= 0);
		// Clicks into the folder; the file list loads only after that.
		Support.files(fm).performItemClick(null, Support.row(Support.files(fm), dir.getName()), 0);
		Support.waitFor(() -> Support.row(Support.files(fm), "p.png") >= 0);
		Support.child(Support.files(fm), Support.row(Support.files(fm), "p.png")).findViewById(R.id.attachImageButton).performClick();
		View panel = confirm(fm);
		// The thumbnail has loaded once the image view holds a CircleDrawable.
		Support.waitFor(() -> ((android.widget.ImageView) panel.findViewById(R.id.fileThumb)).getDrawable() instanceof com.allanix.widget.CircleDrawable);
		panel.findViewById(R.id.sendButton).performClick();
		Support.waitFor(fm::isFinishing);
		// Hands the browser's result to the chat under the original pick intent, as the system
		// would on return.
		shadowOf(chat).receiveResult(pick.intent, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		String path = "/" + dir.getName() + "/p.png";
		Cursor c = message(chat, "me:" + path);
		assertEquals("https://db.tt/me" + path, c.getString(c.getColumnIndex("file_link")));
		// The thumbnail URL is the file's path with a 640x640 size parameter.
		assertEquals("https://photos.dropbox.com/t/me" + path + "?size=640x640", c.getString(c.getColumnIndex("file_thumbnail_url")));
		assertEquals("p.png", c.getString(c.getColumnIndex("body")));
	}

	// A file gone from Dropbox before Send gives Dropbox's error, and the browser stays open
	@Test
	public void shareMissingFile() throws Exception {
		File dir = DropboxBrowseTest.folder();
		File file = new File(dir, "x.txt");
		java.nio.file.Files.write(file.toPath(), "x".getBytes());
		linkedChat();
		// Opens the browser straight on the folder in access mode 1, skipping the chat's menu.
		DropboxFileManagerActivity fm = Support.fileManager(1, "/" + dir.getName());
		Support.waitFor(() -> Support.row(Support.files(fm), "x.txt") >= 0);
		Support.child(Support.files(fm), Support.row(Support.files(fm), "x.txt")).findViewById(R.id.attachImageButton).performClick();
		View panel = confirm(fm);
		// The file is deleted after the panel has appeared but before Send, so only the send step
		// sees it missing.
		file.delete();
		panel.findViewById(R.id.sendButton).performClick();
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Path '/" + dir.getName() + "/x.txt' not found", ShadowToast.getTextOfLatestToast());
		// On this error the browser does not finish, so the user can pick again.
		assertFalse(fm.isFinishing());
	}

	// Share a gallery picture (the user's own pictures): uploaded to /AllaNix, then sent; a cancelled pick, or a
	// picture with no local file, does nothing
	@Test
	public void shareGalleryPicture() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g" + System.nanoTime() + ".png");
		DropboxBrowseTest.png(picture);
		ChatActivity chat = linkedChat();
		menu(chat, R.id.galleryButton);
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// A cancelled pick must show no confirmation panel.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(chat.findViewById(R.id.fileName));
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
		// With a null path, Media answers the lookup with a null file path, so the pick has no
		// local file and again shows no panel.
		Media.path = null;
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertNull(chat.findViewById(R.id.fileName));
		Media.path = picture.getPath();
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		send(chat, picture);
	}

	// Take a photo and share it; without a camera app a toast says so
	@Test
	public void shareCameraPhoto() throws Exception {
		ChatActivity chat = linkedChat();
		// With activity checking on, an intent that no installed activity handles fails to start,
		// which is the missing-camera case.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(chat, R.id.cameraButton);
		assertEquals("There doesn't seem to be a camera", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		menu(chat, R.id.cameraButton);
		IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The chat chooses where the photo goes through EXTRA_OUTPUT. The test writes a PNG there
		// as the camera app would.
		File photo = new File(((android.net.Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		DropboxBrowseTest.png(photo);
		shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
		send(chat, photo);
	}

	/**
	 * Taps Send, then waits until the row with copy ref "me:/AllaNix/<name>" exists. Only after
	 * that are the toast, the uploaded file and the row's body checked.
	 */
	private static void send(ChatActivity chat, File picture) {
		confirm(chat).findViewById(R.id.sendButton).performClick();
		Cursor c = message(chat, "me:/AllaNix/" + picture.getName());
		assertEquals(chat.getString(R.string.content_successfully_uploaded), ShadowToast.getTextOfLatestToast());
		assertTrue(Support.dropbox("me/AllaNix/" + picture.getName()).isFile());
		assertEquals(picture.getName(), c.getString(c.getColumnIndex("body")));
	}

	/** The view of the share confirmation panel once it is shown. */
	static View confirm(android.support.v4.app.FragmentActivity activity) {
		// Waits for the panel's file name view, then returns the view of the
		// ShareConfirmationFragment that has one.
		Support.waitFor(() -> activity.findViewById(R.id.fileName) != null);
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ShareConfirmationFragment && f.getView() != null) {
				return f.getView();
			}
		}
		throw new AssertionError("no confirmation");
	}

	/**
	 * Binds an XMPPService through Support, then opens the chat with Ben. The controller is
	 * returned so callers can deliver activity results to it.
	 */
	static ActivityController<ChatActivity> chat() {
		Support.bind(Robolectric.buildService(XMPPService.class).get());
		Intent intent = new Intent().putExtra("_id", Support.BEN).putExtra("fb_id", "100002")
				.putExtra("fb_name", "Ben Costa").putExtra("conversation_id", Support.BEN).putExtra("chat_on", 0);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/**
	 * Signs in, registers Media for the media store, links Dropbox and opens the chat. Tests that
	 * need a linked chat start here.
	 */
	static ChatActivity linkedChat() {
		Support.signIn();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		DropboxBrowseTest.link(RuntimeEnvironment.getApplication());
		return chat().get();
	}

	/**
	 * Opens the attachment menu and waits for the chosen source button before tapping it.
	 */
	private static void menu(ChatActivity chat, int button) {
		chat.findViewById(R.id.attachmentButton).performClick();
		Support.waitFor(() -> chat.findViewById(button) != null);
		chat.findViewById(button).performClick();
	}

	/**
	 * Polls the message table until a row of Ben's conversation has this copy ref, and returns the
	 * cursor on that row.
	 */
	static Cursor message(Activity activity, String copyRef) {
		Cursor[] found = new Cursor[1];
		Support.waitFor(() -> {
			// The copy ref is spliced into the SQL as a literal, so each quote is doubled. The
			// conversation id is passed as a bound argument.
			found[0] = activity.getContentResolver().query(Support.messages(), null, "conversation_id = ? AND file_copy_ref = '"
					+ copyRef.replace("'", "''") + "'", new String[] { Support.BEN }, null);
			return found[0].moveToFirst();
		});
		return found[0];
	}

	/** The system's media store: the gallery's row for a picture, and the camera's file scan (its file kept). */
	public static final class Media extends android.content.ContentProvider {
		/**
		 * Shared by every query and set by the tests before each pick; null makes the row carry no
		 * file path.
		 */
		static String path;

		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the URI, projection, selection and order, and always returns one row with
			// just the DATA column.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
