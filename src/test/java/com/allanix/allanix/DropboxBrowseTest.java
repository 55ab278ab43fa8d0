/*
 * Robolectric tests of the Dropbox file manager and preview activities: browsing into folders,
 * image and document previews, sharing on Facebook, delete, rename and Dropbox errors. Files are
 * written into a local directory from Support.dropbox under "me/", which the tests read back as
 * the linked account's contents. manager() signs in, links the session by writing its preferences
 * and opens the file manager on a mode and root. Each test works in its own nanoTime-named folder,
 * and the session is unlinked after every test.
 */
package com.allanix.allanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dropbox.client2.android.AndroidAuthSession;

@RunWith(RobolectricTestRunner.class)
public class DropboxBrowseTest {

	/**
	 * Runs after every test so a linked session does not carry into the next one.
	 */
	@org.junit.After
	public void unlink() {
		new AndroidAuthSession(null, null).unlink();
	}

	// Browse into a folder, open a picture and a document
	@Test
	public void browseAndPreview() throws Exception {
		// A text file and a 40 by 30 PNG in a fresh folder; the listing is opened at the root in
		// mode 1.
		File dir = folder();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		png(new File(dir, "b.png"));
		DropboxFileManagerActivity fm = manager(1, "/");
		ListView list = Support.loadedFiles(fm);
		int folder = Support.row(list, dir.getName());
		// Opening the folder loads its listing asynchronously; the wait ends when a.txt appears.
		list.performItemClick(null, folder, 0);
		Support.waitFor(() -> Support.row(Support.files(fm), "a.txt") >= 0);
		ListView inner = Support.files(fm);
		// Row 0 of a subfolder is the entry leading back up.
		assertEquals("Up to Dropbox", Support.item(inner, 0).get("file_name"));
		// A picture starts the image preview with its Dropbox path.
		inner.performItemClick(null, Support.row(inner, "b.png"), 0);
		Intent image = shadowOf(fm).getNextStartedActivity();
		assertEquals("/" + dir.getName() + "/b.png", image.getStringExtra("path"));
		// The preview is run from that intent and waited on until its image view has a drawable.
		DropboxPreviewImageActivity preview = Robolectric.buildActivity(DropboxPreviewImageActivity.class, image).setup().get();
		Support.waitFor(() -> ((android.widget.ImageView) preview.findViewById(R.id.previewImage)).getDrawable() != null);
		// A document instead starts DropboxPreviewDocActivity with a view URL built from the
		// access key "me" and the file's path, which its WebView loads.
		inner.performItemClick(null, Support.row(inner, "a.txt"), 0);
		Support.waitFor(() -> shadowOf(fm).peekNextStartedActivity() != null);
		Intent doc = shadowOf(fm).getNextStartedActivity();
		assertEquals(DropboxPreviewDocActivity.class.getName(), doc.getComponent().getClassName());
		assertEquals("http://dl.dropboxusercontent.com/1/view/me/" + dir.getName() + "/a.txt", doc.getStringExtra("fileUrl"));
		DropboxPreviewDocActivity docView = Robolectric.buildActivity(DropboxPreviewDocActivity.class, doc).setup().get();
		assertEquals(doc.getStringExtra("fileUrl"), shadowOf((android.webkit.WebView) docView.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	// A folder missing from Dropbox gives Dropbox's error
	@Test
	public void missingFolder() {
		// Opening a root that does not exist ends in a toast with the error text ending in "' not
		// found".
		manager(2, "/t5-missing-" + System.nanoTime());
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("' not found"));
	}

	// Share a Dropbox file on Facebook from the menu: the first asks for publish_actions, the second (a picture
	// whose share page has no preview) posts
	@Test
	public void shareOnFacebook() throws Exception {
		File dir = folder();
		Files.write(new File(dir, "s.txt").toPath(), "s".getBytes());
		Files.write(new File(dir, "w.webp").toPath(), "w".getBytes());
		DropboxFileManagerActivity fm = manager(2, "/" + dir.getName());
		// A Facebook session must be open before sharing.
		com.facebook.Session.openActiveSession(fm, true, null);
		// The first share asks for publish_actions; the wait ends once the session holds it.
		menu(fm, Support.loadedFiles(fm), Support.row(Support.loadedFiles(fm), "s.txt"), R.string.share_on_facebook);
		Support.waitFor(() -> com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));
		// With the permission granted, the second share posts and toasts posted_on_facebook.
		menu(fm, Support.files(fm), Support.row(Support.files(fm), "w.webp"), R.string.share_on_facebook);
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(fm.getString(R.string.posted_on_facebook), ShadowToast.getTextOfLatestToast());
	}

	// Delete and rename from the context menu; renaming onto a taken name is refused
	@Test
	public void deleteAndRename() throws Exception {
		File dir = folder();
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(dir, "b.txt").toPath(), "b".getBytes());
		Files.write(new File(dir, "c.txt").toPath(), "c".getBytes());
		DropboxFileManagerActivity fm = manager(2, "/" + dir.getName());
		ListView list = Support.loadedFiles(fm);
		// Delete removes the row and the local file.
		menu(fm, list, Support.row(list, "a.txt"), R.string.delete);
		Support.waitFor(() -> Support.row(Support.files(fm), "a.txt") < 0);
		assertFalse(new File(dir, "a.txt").exists());
		// Renaming b.txt to d.txt through the dialog's text field creates d.txt.
		menu(fm, Support.files(fm), Support.row(Support.files(fm), "b.txt"), R.string.rename);
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) shadowOf(dialog).getView()).setText("d.txt");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Support.waitFor(() -> Support.row(Support.files(fm), "d.txt") >= 0);
		assertTrue(new File(dir, "d.txt").exists());
		// Renaming c.txt onto the now taken d.txt is refused with Dropbox's path-exists message.
		menu(fm, Support.files(fm), Support.row(Support.files(fm), "c.txt"), R.string.rename);
		dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) shadowOf(dialog).getView()).setText("d.txt");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("A file or folder already exists at path '/" + dir.getName() + "/d.txt'", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the context menu for the row's child view, then clicks the item whose text equals the
	 * title string; AssertionError when none matches.
	 */
	private static void menu(DropboxFileManagerActivity fm, ListView list, int position, int title) {
		android.view.View child = Support.child(list, position);
		assertTrue(list.showContextMenuForChild(child));
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView items = ((android.app.AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(fm.getString(title))) {
				items.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no menu item");
	}

	/**
	 * Starts authentication and then writes the stored key, secret and logged-in flag; commit
	 * writes synchronously, before the activity reads them.
	 */
	static void link(Context context) {
		new AndroidAuthSession(null, null).startAuthentication(context);
		context.getSharedPreferences("DROPBOX_PREFS", Context.MODE_PRIVATE).edit().putString("DB_ACCESS_KEY", "me")
				.putString("DB_ACCESS_SECRET", "me").putBoolean("DB_LOGGED_IN", true).commit();
	}

	/**
	 * A nanoTime-named folder under "me/", so tests don't see each other's files.
	 */
	static File folder() {
		File dir = Support.dropbox("me/t5-" + System.nanoTime());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes a 40 by 30 RGB PNG, a real image the preview can decode.
	 */
	static void png(File file) throws Exception {
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/**
	 * Order: sign in, link the session, then open the file manager, which reads the link on start.
	 */
	private static DropboxFileManagerActivity manager(int mode, String root) {
		Support.signIn();
		link(org.robolectric.RuntimeEnvironment.getApplication());
		return Support.fileManager(mode, root);
	}
}
