// Stands in for the Dropbox SDK v1 DropboxAPI. Each account is a folder on this machine:
// <dropbox.root system property, default target/dropbox>/<account>, the account being the key of the session's
// access token pair. Every call works on the real files there; share and media links point at the stub server,
// which serves them from the same folders.
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class DropboxAPI<SESS_T extends Session> {

	/** Metadata of a file or folder. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public long bytes;
		/** Human-readable size, e.g. "4.2 KB" or "0 bytes". */
		public String size;
		/** RFC 1123 date, e.g. "Sat, 12 Jan 2008 23:10:10 +0000". */
		public String modified;
		public String rev;
		/** Dropbox icon name, e.g. "folder", "page_white", "page_white_picture". */
		public String icon;
		/** Null for folders. */
		public String mimeType;
		public boolean thumbExists;
		/** Children of a folder listed by metadata(); null otherwise. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	public static class CreatedCopyRef {
		public final String copyRef;

		CreatedCopyRef(String copyRef) {
			this.copyRef = copyRef;
		}
	}

	/**
	 * Holds only the name and the quotas; the real class also carries fields such as uid, country
	 * and referralLink.
	 */
	public static class Account {
		public String displayName;
		/** Total quota, bytes used in normal files, bytes used in shared folders. */
		public long quota;
		public long quotaNormal;
		public long quotaShared;
	}

	public interface UploadRequest {
		/** Sends the file; throws DropboxPartialFileException when abort() came first. */
		Entry upload() throws DropboxException;

		void abort();
	}

	public enum ThumbSize {
		ICON_64x64(64, 64), ICON_128x128(128, 128), ICON_256x256(256, 256),
		BESTFIT_480x320(480, 320), BESTFIT_960x640(960, 640);

		final int width;
		final int height;

		ThumbSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum ThumbFormat { JPEG, PNG }

	private static final long QUOTA = 2L * 1024 * 1024 * 1024;
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
	}
	private static final List<String> THUMB_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * Quota is a fixed 2 GiB, quotaShared always stays 0 and displayName is the account key,
	 * whereas the real SDK reads all of these from the server. Here quotaNormal is the summed
	 * length of every regular file under the account folder.
	 */
	public Account accountInfo() throws DropboxException {
		File dir = accountDir();
		Account account = new Account();
		account.displayName = account();
		account.quota = QUOTA;
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			account.quotaNormal = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return account;
	}

	/** hash and rev are ignored: the listing is always current. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		path = normalize(path);
		File file = existing(path);
		Entry entry = entry(file, path);
		if (list && entry.isDir) {
			File[] children = file.listFiles();
			if (children.length > fileLimit) {
				throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many entries");
			}
			Arrays.sort(children, Comparator.comparing((File f) -> f.getName().toLowerCase(Locale.ROOT)));
			entry.contents = new ArrayList<Entry>();
			for (File child : children) {
				entry.contents.add(entry(child, child(path, child.getName())));
			}
		}
		return entry;
	}

	/** Writes the file into os, then flushes and closes os. rev is ignored. */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		path = normalize(path);
		File file = existing(path);
		Entry entry = entry(file, path);
		if (entry.isDir) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' is a folder");
		}
		try (InputStream in = new FileInputStream(file)) {
			copy(in, os, entry.bytes, listener, null);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		} finally {
			close(os);
		}
	}

	/** Writes an image thumbnail fitting the size into os, then flushes and closes os. */
	public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format,
			ProgressListener listener) throws DropboxException {
		try {
			path = normalize(path);
			File file = existing(path);
			Bitmap bitmap = entry(file, path).thumbExists ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap == null) {
				throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA,
						"Image is invalid and cannot be thumbnailed");
			}
			float scale = Math.min(1f, Math.min((float) size.width / bitmap.getWidth(),
					(float) size.height / bitmap.getHeight()));
			if (scale < 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
			ByteArrayOutputStream thumb = new ByteArrayOutputStream();
			bitmap.compress(format == ThumbFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, thumb);
			os.write(thumb.toByteArray());
			os.flush();
			if (listener != null) {
				listener.onProgress(thumb.size(), thumb.size());
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		} finally {
			close(os);
		}
	}

	/** Uploads to path, replacing any file there. */
	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		path = normalize(path);
		return new Upload(file(path), path, is, length, listener);
	}

	public Entry createFolder(String path) throws DropboxException {
		path = normalize(path);
		File file = file(path);
		if (file.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
					"A file or folder already exists at path '" + path + "'");
		}
		file.mkdirs();
		return entry(file, path);
	}

	/**
	 * Removes the file or folder tree from disk at once, children before their parents because of
	 * the reverse path order. The real service keeps deleted entries and their revisions, so
	 * nothing deleted here can be restored.
	 */
	public void delete(String path) throws DropboxException {
		File file = existing(normalize(path));
		try (Stream<Path> files = Files.walk(file.toPath())) {
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(normalize(fromPath));
		toPath = normalize(toPath);
		File to = file(toPath);
		if (to.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
					"A file or folder already exists at path '" + toPath + "'");
		}
		to.getParentFile().mkdirs();
		try {
			Files.move(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return entry(to, toPath);
	}

	/** https://db.tt/<account><path>, answered by the stub server. */
	public DropboxLink share(String path) throws DropboxException {
		path = normalize(path);
		existing(path);
		return new DropboxLink("https://db.tt/" + encode(account() + path));
	}

	/** http(s)://dl.dropboxusercontent.com/1/view/<account><path>, served by the stub server. */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		path = normalize(path);
		existing(path);
		return new DropboxLink((ssl ? "https" : "http") + "://dl.dropboxusercontent.com/1/view/"
				+ encode(account() + path));
	}

	/** "<account>:<path>", usable by any account under the same root. */
	public CreatedCopyRef createCopyRef(String sourcePath) throws DropboxException {
		sourcePath = normalize(sourcePath);
		existing(sourcePath);
		return new CreatedCopyRef(account() + ":" + sourcePath);
	}

	/** Copies the file or folder named by the copy ref to targetPath in this account. */
	public Entry addFromCopyRef(String sourceCopyRef, String targetPath) throws DropboxException {
		targetPath = normalize(targetPath);
		File target = file(targetPath);
		int colon = sourceCopyRef.indexOf(':');
		if (colon <= 0) {
			throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "Invalid copy ref");
		}
		File source = new File(accountDir(sourceCopyRef.substring(0, colon)), sourceCopyRef.substring(colon + 1));
		if (!source.exists()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Copy ref source not found");
		}
		if (target.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
					"A file or folder already exists at path '" + targetPath + "'");
		}
		Path from = source.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = target.toPath().resolve(from.relativize(p).toString());
				Files.createDirectories(to.getParent());
				Files.copy(p, to);
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return entry(target, targetPath);
	}

	private final class Upload implements UploadRequest {
		private final File mTarget;
		private final String mPath;
		private final InputStream mIn;
		private final long mLength;
		private final ProgressListener mListener;
		private final AtomicBoolean mAborted = new AtomicBoolean();

		Upload(File target, String path, InputStream in, long length, ProgressListener listener) {
			mTarget = target;
			mPath = path;
			mIn = in;
			mLength = length;
			mListener = listener;
		}

		public Entry upload() throws DropboxException {
			File tmp = null;
			try {
				// Written aside and moved in place at the end, so an aborted upload leaves no partial file.
				tmp = File.createTempFile("dropbox-upload", null);
				try (OutputStream out = new FileOutputStream(tmp)) {
					copy(mIn, out, mLength, mListener, mAborted);
				}
				mTarget.getParentFile().mkdirs();
				Files.move(tmp.toPath(), mTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return entry(mTarget, mPath);
			} catch (IOException e) {
				throw new DropboxIOException(e);
			} finally {
				if (tmp != null) {
					tmp.delete();
				}
			}
		}

		public void abort() {
			mAborted.set(true);
		}
	}

	/**
	 * Copies up to length bytes in chunks, reporting the bytes done at most once per progressInterval and at the
	 * end. Throws DropboxPartialFileException once aborted is set.
	 */
	private static void copy(InputStream in, OutputStream out, long length, ProgressListener listener,
			AtomicBoolean aborted) throws IOException, DropboxPartialFileException {
		byte[] buffer = new byte[16 * 1024];
		long done = 0;
		long lastReport = 0;
		int n;
		while (done < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done))) != -1) {
			if (aborted != null && aborted.get()) {
				throw new DropboxPartialFileException(done);
			}
			out.write(buffer, 0, n);
			done += n;
			long now = System.currentTimeMillis();
			if (listener != null && (now - lastReport >= listener.progressInterval() || done == length)) {
				lastReport = now;
				listener.onProgress(done, length);
			}
		}
		out.flush();
	}

	private static void close(OutputStream os) {
		try {
			os.close();
		} catch (IOException e) {
			// already written and flushed
		}
	}

	private String account() throws DropboxUnlinkedException {
		if (!mSession.isLinked()) {
			throw new DropboxUnlinkedException();
		}
		return mSession.getAccessTokenPair().key;
	}

	private File accountDir() throws DropboxUnlinkedException {
		File dir = accountDir(account());
		dir.mkdirs();
		return dir;
	}

	private static File accountDir(String account) {
		return new File(System.getProperty("dropbox.root", "target/dropbox"), account);
	}

	private File file(String path) throws DropboxUnlinkedException {
		return new File(accountDir(), path);
	}

	private File existing(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
		}
		return file;
	}

	/** "/" followed by the segments, no trailing "/" except for the root; "//" counts as "/", as the v1 server reads it. */
	private static String normalize(String path) {
		if (path == null || path.isEmpty()) {
			return "/";
		}
		path = ("/" + path).replaceAll("/{2,}", "/");
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static String child(String path, String name) {
		return path.equals("/") ? "/" + name : path + "/" + name;
	}

	/** URL-encodes each "/"-separated segment. */
	private static String encode(String path) {
		StringBuilder sb = new StringBuilder();
		for (String segment : path.split("/", -1)) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			try {
				sb.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError(e);
			}
		}
		return sb.toString();
	}

	private static Entry entry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = humanSize(entry.bytes);
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.modified = rfc1123.format(new Date(file.lastModified()));
		// Unlike a server-assigned revision, rev is the hex of the modification time followed by
		// the hex of the size. For example, 255 ms and 16 bytes give "ff10", so two versions with
		// the same time and size share one rev.
		entry.rev = Long.toHexString(file.lastModified()) + Long.toHexString(entry.bytes);
		if (entry.isDir) {
			entry.icon = "folder";
		} else {
			String name = file.getName().toLowerCase(Locale.ROOT);
			String ext = name.substring(name.lastIndexOf('.') + 1);
			entry.mimeType = URLConnection.guessContentTypeFromName(name);
			if (entry.mimeType == null) {
				entry.mimeType = MIME_TYPES.get(ext);
			}
			if (entry.mimeType == null) {
				entry.mimeType = "application/octet-stream";
			}
			// Judged by the extension alone, whereas the real value comes from the server. A
			// non-image named like an image still claims a thumbnail, and getThumbnail then fails
			// with 415 once decoding gives null.
			entry.thumbExists = THUMB_EXTENSIONS.contains(ext);
			entry.icon = icon(entry.mimeType);
		}
		return entry;
	}

	private static String icon(String mimeType) {
		if (mimeType.startsWith("image/")) {
			return "page_white_picture";
		} else if (mimeType.startsWith("audio/")) {
			return "page_white_sound";
		} else if (mimeType.startsWith("video/")) {
			return "page_white_film";
		} else if (mimeType.equals("application/pdf")) {
			return "page_white_acrobat";
		} else if (mimeType.startsWith("text/") || mimeType.equals("application/rtf")) {
			return "page_white_text";
		} else if (mimeType.equals("application/msword") || mimeType.contains("wordprocessingml")) {
			return "page_white_word";
		} else if (mimeType.contains("zip") || mimeType.contains("compressed") || mimeType.contains("x-tar")) {
			return "page_white_compressed";
		}
		return "page_white";
	}

	/** "0 bytes", "512 bytes", "4.2 KB", "1.0 MB", ... */
	private static String humanSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < units.length - 1);
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
