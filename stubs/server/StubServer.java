// Stands in for the AllaNix server, Facebook's Graph and chat (XMPP) servers and Dropbox's links, all on 127.0.0.1.
// Run from the repo root: java stubs/server/StubServer.java stubs/server/world.txt [dropbox root, default target/dropbox]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class StubServer {

	static final String DIR = "target/stub-server";
	static final String PASSWORD = "changeit";
	static final String CHAT_HOST = "chat.facebook.com";

	// The Facebook world (world.txt)
	static class Fb {
		String id, name, token, admin;
	}

	// An AllaNix account: a user (fb_id set; registered once it logged in or is listed in world.txt,
	// a shadow user otherwise) or a group (fb_id "", admin and members set).
	static class User {
		String id, fbId, name, token, mac, admin;
		boolean registered;
		List<String> members;
	}

	static String appId;
	static final Map<String, Fb> FB = new LinkedHashMap<>();
	static final Map<String, Fb> FB_TOKENS = new HashMap<>();
	static final Map<String, Set<String>> FRIENDS = new HashMap<>();
	static final Map<String, User> USERS = new LinkedHashMap<>();
	static final Map<String, User> BY_FB = new HashMap<>();
	static final Map<String, User> BY_TOKEN = new HashMap<>();
	static final Map<String, Set<String>> CONTACTS = new HashMap<>();
	static final Set<String> BLOCKS = new LinkedHashSet<>();
	static final Map<String, Set<String>> NEARBY = new HashMap<>();
	static final Map<String, List<Map<String, Object>>> INBOX = new HashMap<>();
	static final AtomicInteger COUNTER = new AtomicInteger(), GROUPS = new AtomicInteger();
	static Path dropboxRoot;

	public static void main(String[] args) throws Exception {
		Path world = Paths.get(args.length > 0 ? args[0] : "stubs/server/world.txt");
		dropboxRoot = Paths.get(args.length > 1 ? args[1] : "target/dropbox").toAbsolutePath().normalize();
		readWorld(world);
		Path hosts = world.toAbsolutePath().getParent().getParent().resolve("hosts");
		SSLContext ssl = sslContext(hosts);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", StubServer::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		ServerSocket xmpp = new ServerSocket();
		xmpp.setReuseAddress(true);
		xmpp.bind(new InetSocketAddress("127.0.0.1", 5222));
		https.start();
		http.start();
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = xmpp.accept();
					new Thread(() -> new XmppSession(s).run()).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		System.out.println("stub server ready");
	}

	// ---------------------------------------------------------------- world and certificate

	static void readWorld(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) continue;
			String[] w = line.split("\\s+");
			switch (w[0]) {
			case "app":
				appId = w[1];
				break;
			case "user":
			case "page":
				Fb f = new Fb();
				f.id = w[1];
				f.token = w[2];
				int n = 3;
				if (w[0].equals("page")) f.admin = w[n++];
				f.name = String.join(" ", java.util.Arrays.copyOfRange(w, n, w.length));
				FB.put(f.id, f);
				FB_TOKENS.put(f.token, f);
				break;
			case "friends":
				for (int i = 2; i < w.length; i++) {
					FRIENDS.computeIfAbsent(w[1], k -> new LinkedHashSet<>()).add(w[i]);
					FRIENDS.computeIfAbsent(w[i], k -> new LinkedHashSet<>()).add(w[1]);
				}
				break;
			case "allanix":
				User u = userForFb(w[1]);
				u.registered = true;
				if (w.length > 2) u.mac = w[2].toUpperCase();
				break;
			case "contacts":
				for (int i = 2; i < w.length; i++)
					CONTACTS.computeIfAbsent(userForFb(w[1]).id, k -> new LinkedHashSet<>()).add(userForFb(w[i]).id);
				break;
			case "service":
				User s = new User();
				s.id = w[1];
				s.fbId = "";
				s.name = String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length));
				s.registered = true;
				USERS.put(s.id, s);
				break;
			default:
				throw new IOException("world.txt: unknown line " + line);
			}
		}
	}

	static SSLContext sslContext(Path hostsFile) throws Exception {
		File dir = new File(DIR);
		File server = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
		if (!server.exists() || !trust.exists()) {
			dir.mkdirs();
			server.delete();
			trust.delete();
			StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
			for (String line : Files.readAllLines(hostsFile)) {
				String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 1; i < w.length; i++) san.append(",dns:").append(w[i]);
			}
			File cert = new File(dir, "server.crt");
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500",
					"-dname", "CN=AllaNix stub server", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", server.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-alias", "stub", "-rfc", "-file", cert.getPath(), "-keystore", server.getPath(),
					"-storepass", PASSWORD);
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
					"-keystore", trust.getPath(), "-storepass", PASSWORD);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	// ---------------------------------------------------------------- users

	// The same AllaNix id and token for the same fb id, whether it logged in or not.
	static User userForFb(String fbId) {
		User u = BY_FB.get(fbId);
		if (u != null) return u;
		u = new User();
		long n;
		try {
			n = Long.parseLong(fbId);
		} catch (NumberFormatException e) {
			n = fbId.hashCode() & 0xffffffffL;
		}
		u.id = String.format("5%023x", n);
		u.fbId = fbId;
		Fb f = FB.get(fbId);
		u.name = f != null ? f.name : "Facebook user " + fbId;
		u.token = "ALX-" + fbId;
		USERS.put(u.id, u);
		BY_FB.put(fbId, u);
		BY_TOKEN.put(u.token, u);
		return u;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> error(int code, String message) {
		return obj("error", obj("code", code, "message", message));
	}

	static String picture(User u) {
		return u.fbId.isEmpty() ? "" : "http://graph.facebook.com/" + u.fbId + "/picture";
	}

	static Map<String, Object> groupJson(User g) {
		List<Object> users = new ArrayList<>();
		for (String id : g.members) {
			User u = USERS.get(id);
			users.add(obj("id", u.id, "fb_id", u.fbId, "fb_name", u.name, "picture", picture(u)));
		}
		return obj("id", g.id, "name", g.name, "fb_id", "", "fb_name", g.name, "admin", g.admin, "group", true,
				"picture", "", "users", users);
	}

	// Known user ids from a JSON array text, the first one first, each once.
	static List<String> memberList(String first, String json) {
		Set<String> ids = new LinkedHashSet<>();
		if (first != null) ids.add(first);
		if (json != null && parseJson(json) instanceof List) {
			for (Object o : (List<?>) parseJson(json)) {
				User u = USERS.get(String.valueOf(o));
				if (u != null && u.members == null) ids.add(u.id);
			}
		}
		return new ArrayList<>(ids);
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			Map<String, String> params = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			String path = ex.getRequestURI().getRawPath();
			if (host.equals("graph.facebook.com")) {
				// The real Graph API answers /<id>/picture with a redirect to the stored photo;
				// here the PNG itself comes back, one flat colour per id drawn by picture.
				if (path.endsWith("/picture")) picture(ex, path, params);
				else {
					Map<String, Object> reply;
					synchronized (StubServer.class) {
						reply = graph(ex, path.replaceFirst("^/v\\d+\\.\\d+", ""), params);
					}
					send(ex, reply.containsKey("error") ? 400 : 200, "application/json", toJson(reply).getBytes(StandardCharsets.UTF_8));
				}
			} else if (host.equals("db.tt")) {
				ex.getResponseHeaders().set("Location", "https://www.dropbox.com/s" + path);
				send(ex, 302, null, null);
			} else if (host.equals("www.dropbox.com") && path.startsWith("/s/")) {
				sharePage(ex, path.substring(2), params);
			} else if (host.equals("photos.dropbox.com") && path.startsWith("/t/")) {
				thumbnail(ex, path.substring(2), params);
			} else if (host.equals("dl.dropboxusercontent.com") && path.startsWith("/1/view/")) {
				fileBytes(ex, path.substring(7));
			} else if (host.startsWith("api.") && ex.getHttpContext().getServer() instanceof HttpsServer) {
				Object reply;
				synchronized (StubServer.class) {
					reply = api(path.substring(1), params);
				}
				send(ex, 200, "application/json", toJson(reply).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		} finally {
			ex.close();
		}
	}

	static void parseForm(String s, Map<String, String> params) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	// ---------------------------------------------------------------- AllaNix API

	// A parameter, with missing, empty and "null" all read as null.
	static String p(Map<String, String> params, String name) {
		String v = params.get(name);
		return v == null || v.isEmpty() || v.equals("null") ? null : v;
	}

	static Object api(String endpoint, Map<String, String> q) {
		if (endpoint.equals("login")) {
			Fb f = FB_TOKENS.get(String.valueOf(p(q, "facebook_access_token")));
			if (f == null) return error(401, "Invalid Facebook access token");
			User u = userForFb(f.id);
			u.registered = true;
			if (p(q, "device_address") != null) u.mac = p(q, "device_address").toUpperCase();
			return obj("id", u.id, "access_token", u.token, "fb_id", u.fbId, "fb_name", u.name);
		}
		User me = BY_TOKEN.get(String.valueOf(p(q, "access_token")));
		if (me == null) return error(401, "Invalid access token");
		for (String idParam : new String[] { "user_id", "from_user_id", "blocker_user_id", "requesting_user_id" }) {
			if (p(q, idParam) != null && !p(q, idParam).equals(me.id)) return error(403, idParam + " is not the caller");
		}
		switch (endpoint) {
		case "send_message":
			return sendMessage(me, q);
		case "get_inbox":
			List<Map<String, Object>> messages = INBOX.remove(me.id);
			return obj("messages", messages == null ? new ArrayList<>() : messages);
		case "get_user": {
			User u = USERS.get(String.valueOf(p(q, "requested_user_id")));
			if (u == null) return error(404, "Unknown user");
			return obj("id", u.id, "fb_id", u.fbId, "fb_name", u.name);
		}
		case "xmpp_message": {
			String fbId = p(q, "sender_fb_id");
			if (fbId == null) return error(400, "Missing sender_fb_id");
			User sender = userForFb(fbId);
			queue(me, sender, null, q, 1);
			return obj("id", sender.id, "fb_id", sender.fbId, "fb_name", sender.name);
		}
		case "block_user":
		case "unblock_user": {
			String key = me.id + " " + p(q, "blocked_user_id");
			// A user it does not know (nor a Facebook-only placeholder) gets a reply that is no JSON object.
			if (!USERS.containsKey(p(q, "blocked_user_id")) && !key.contains(" FACEBOOK_")) return "Unknown user";
			if (endpoint.equals("block_user")) BLOCKS.add(key);
			else BLOCKS.remove(key);
			return obj();
		}
		case "get_contacts": {
			List<Object> list = new ArrayList<>();
			for (String id : CONTACTS.getOrDefault(me.id, Set.of())) {
				User u = USERS.get(id);
				list.add(obj("id", u.id, "fb_id", u.fbId, "fb_name", u.name));
			}
			return list;
		}
		case "filter_allanix_users": {
			List<Object> list = new ArrayList<>();
			Object fbids = parseJson(String.valueOf(p(q, "fbids")));
			if (fbids instanceof List) {
				for (Object o : (List<?>) fbids) {
					User u = BY_FB.get(String.valueOf(o));
					if (u != null && u.registered) list.add(obj("fbuser", u.fbId, "_id", u.id));
				}
			}
			return list;
		}
		case "create_group": {
			List<String> members = memberList(me.id, p(q, "users"));
			if (p(q, "name") == null) return error(400, "Missing name");
			if (members.size() < 2 || members.size() > 15) return error(400, "A group has 2 to 15 users");
			User g = new User();
			g.id = String.format("6%023x", GROUPS.incrementAndGet());
			g.fbId = "";
			g.name = p(q, "name");
			g.admin = me.id;
			g.members = members;
			USERS.put(g.id, g);
			return groupJson(g);
		}
		case "get_group":
		case "edit_group":
		case "leave_group": {
			User g = USERS.get(String.valueOf(p(q, "group_id")));
			if (g == null || g.members == null) return error(404, "Unknown group");
			if (!g.members.contains(me.id)) return error(403, "Not a member of this group");
			if (endpoint.equals("edit_group")) {
				if (!g.admin.equals(me.id)) return error(403, "Only the admin edits the group");
				List<String> members = memberList(me.id, p(q, "users"));
				if (members.size() > 15) return error(400, "A group has at most 15 users");
				if (p(q, "name") != null) g.name = p(q, "name");
				g.members = members;
			} else if (endpoint.equals("leave_group")) {
				g.members.remove(me.id);
				if (g.admin.equals(me.id) && !g.members.isEmpty()) g.admin = g.members.get(0);
				return obj();
			}
			return groupJson(g);
		}
		case "set_nearby_users": {
			Object list = parseJson(String.valueOf(p(q, "nearby_users_mac")));
			Set<String> near = NEARBY.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
			if (list instanceof List) {
				for (Object o : (List<?>) list) {
					if (o instanceof Map && ((Map<?, ?>) o).get("device_address") != null)
						near.add(String.valueOf(((Map<?, ?>) o).get("device_address")).toUpperCase());
				}
			}
			return obj();
		}
		case "get_nearby_users": {
			List<Object> list = new ArrayList<>();
			Set<String> near = NEARBY.getOrDefault(me.id, Set.of());
			for (User u : USERS.values()) {
				if (u != me && u.registered && u.mac != null && near.contains(u.mac))
					list.add(obj("user", obj(u.id, obj("fb_id", u.fbId, "fb_name", u.name))));
			}
			return list;
		}
		case "clean_nearby_list":
			NEARBY.remove(me.id);
			return obj();
		case "add_contact": {
			User u = USERS.get(String.valueOf(p(q, "other_user_id")));
			if (u == null || u.members != null) return error(404, "Unknown user");
			CONTACTS.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(u.id);
			return obj();
		}
		default:
			return error(404, "Unknown endpoint " + endpoint);
		}
	}

	static Object sendMessage(User me, Map<String, String> q) {
		String to = p(q, "to_user_id");
		if (to == null || USERS.containsKey(to) && !USERS.get(to).registered && USERS.get(to).members == null) {
			// A Facebook-only person (no id yet, or a shadow id from xmpp_message): relayed over Facebook chat
			// (the XMPP stand-in) as from the sender.
			Object alt = parseJson(String.valueOf(p(q, "alternative_accounts")));
			Object fbId = alt instanceof Map ? ((Map<?, ?>) alt).get("fb_id") : null;
			if (fbId == null || me.fbId.isEmpty()) return error(400, "Missing to_user_id");
			XmppSession.deliver(String.valueOf(fbId), "<message type=\"chat\" to=\"-" + fbId + "@" + CHAT_HOST
					+ "\" from=\"-" + me.fbId + "@" + CHAT_HOST + "\"><body>" + xmlEscape(String.valueOf(p(q, "body")))
					+ "</body></message>");
			return obj();
		}
		User target = USERS.get(to);
		if (target == null) return error(404, "Unknown recipient");
		if (target.members == null) {
			if (BLOCKS.contains(target.id + " " + me.id)) return error(200, "User does not accept incoming messages");
			queue(target, me, null, q, 0);
			return obj();
		}
		if (!target.members.contains(me.id)) return error(403, "Not a member of this group");
		for (String id : target.members) {
			if (!id.equals(me.id) && !BLOCKS.contains(id + " " + me.id)) queue(USERS.get(id), me, target, q, 0);
		}
		return obj();
	}

	/*
	 * get_inbox reply: {"messages":[message, ...]}, each queued message handed out once, oldest first.
	 * A message object:
	 *   id               server message id ("m<n>")
	 *   from_user_id     the conversation key: the sender's id for 1:1, the group id for a group message
	 *   conversation_id  the same conversation key
	 *   author           the AllaNix id of the real sender
	 *   to_user_id       the caller's id
	 *   fb_id, fb_name   the real sender's Facebook id and name
	 *   group_id, group_name   the group's id and name, "" for 1:1
	 *   chat_on          1 when it came through Facebook chat (xmpp_message), else 0
	 *   body             the text (the file name for a file message)
	 *   date             server time "yyyy-MM-dd HH:mm:ss"
	 *   file_icon, file_size, file_copy_ref, file_link, file_thumbnail_url: present only for file messages
	 *                    (those sent non-empty and not "null")
	 */
	static void queue(User to, User from, User group, Map<String, String> q, int chatOn) {
		String key = group != null ? group.id : from.id;
		Map<String, Object> m = obj("id", "m" + COUNTER.incrementAndGet(), "from_user_id", key, "conversation_id", key,
				"author", from.id, "to_user_id", to.id, "fb_id", from.fbId, "fb_name", from.name,
				"group_id", group != null ? group.id : "", "group_name", group != null ? group.name : "",
				"chat_on", chatOn, "body", p(q, "body") == null ? "" : p(q, "body"),
				"date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (String f : new String[] { "file_icon", "file_size", "file_copy_ref", "file_link", "file_thumbnail_url" }) {
			if (p(q, f) != null) m.put(f, p(q, f));
		}
		INBOX.computeIfAbsent(to.id, k -> new ArrayList<>()).add(m);
	}

	// ---------------------------------------------------------------- Graph

	static Map<String, Object> graph(HttpExchange ex, String path, Map<String, String> q) {
		Fb me = FB_TOKENS.get(String.valueOf(q.get("access_token")));
		Map<String, Object> reply;
		if (me == null) {
			reply = obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
		} else if (path.equals("/me")) {
			reply = obj("id", me.id, "name", me.name);
		} else if (path.equals("/me/friends")) {
			List<Object> data = new ArrayList<>();
			for (String id : FRIENDS.getOrDefault(me.id, Set.of())) data.add(obj("id", id, "name", FB.get(id).name));
			reply = obj("data", data);
		} else if (path.equals("/me/accounts")) {
			List<Object> data = new ArrayList<>();
			for (Fb page : FB.values()) {
				if (me.id.equals(page.admin))
					data.add(obj("id", page.id, "name", page.name, "access_token", page.token, "category", "Community"));
			}
			reply = obj("data", data);
		} else if (path.equals("/me/feed") && ex.getRequestMethod().equals("POST")) {
			reply = obj("id", me.id + "_" + COUNTER.incrementAndGet());
		} else if (path.equals("/me/apprequests") && ex.getRequestMethod().equals("POST")) {
			List<Object> to = new ArrayList<>();
			for (String id : String.valueOf(q.getOrDefault("to", "")).split(",")) {
				if (!id.isBlank()) to.add(id.trim());
			}
			reply = obj("request", String.valueOf(COUNTER.incrementAndGet()), "to", to);
		} else {
			// Every other path, such as /<id> of a user or page, lands here, where the real Graph
			// API would answer it.
			reply = obj("error", obj("message", "Unknown path components: " + path, "type", "OAuthException", "code", 2500));
		}
		return reply;
	}

	// http://graph.facebook.com/<id>/picture?width=&height=: one solid colour per id.
	static void picture(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String id = path.substring(1, path.length() - "/picture".length());
		int w = size(q.get("width"), 50), h = size(q.get("height"), w);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	static int size(String s, int def) {
		try {
			return Math.max(1, Math.min(1024, Integer.parseInt(s)));
		} catch (RuntimeException e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- Dropbox links

	// "/<account>/<segments...>" (each segment URL-encoded) -> the file under the Dropbox root, or null.
	static Path dropboxFile(String rawPath) {
		StringBuilder sb = new StringBuilder();
		for (String seg : rawPath.split("/")) {
			if (!seg.isEmpty()) sb.append('/').append(URLDecoder.decode(seg, StandardCharsets.UTF_8));
		}
		Path f = dropboxRoot.resolve("." + sb).normalize();
		return f.startsWith(dropboxRoot) && Files.isRegularFile(f) ? f : null;
	}

	static boolean isImage(Path f) {
		return f.getFileName().toString().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)");
	}

	static String contentType(Path f) {
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		return type != null ? type : "application/octet-stream";
	}

	static void sharePage(HttpExchange ex, String rawPath, Map<String, String> q) throws IOException {
		Path f = dropboxFile(rawPath);
		if (f == null) {
			send(ex, 404, "text/plain", "not found".getBytes());
		} else if ("1".equals(q.get("dl"))) {
			send(ex, 200, contentType(f), Files.readAllBytes(f));
		} else {
			String name = htmlEscape(f.getFileName().toString());
			String meta = isImage(f) ? "<meta property=\"og:image\" content=\"https://photos.dropbox.com/t" + rawPath
					+ "?size=320x320\"/>" : "";
			String html = "<html><head><title>" + name + "</title>" + meta + "</head><body><a href=\"https://www.dropbox.com/s"
					+ rawPath + "?dl=1\">" + name + "</a></body></html>";
			send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	static void thumbnail(HttpExchange ex, String rawPath, Map<String, String> q) throws IOException {
		Path f = dropboxFile(rawPath);
		BufferedImage src = f == null || !isImage(f) ? null : ImageIO.read(f.toFile());
		if (src == null) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		String[] wh = String.valueOf(q.getOrDefault("size", "320x320")).split("x");
		int w = size(wh[0], 320), h = size(wh.length > 1 ? wh[1] : null, w);
		double scale = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
		int tw = Math.max(1, (int) Math.round(src.getWidth() * scale)), th = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage img = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, tw, th);
		g.drawImage(src, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	static void fileBytes(HttpExchange ex, String rawPath) throws IOException {
		Path f = dropboxFile(rawPath);
		if (f == null) send(ex, 404, "text/plain", "not found".getBytes());
		else send(ex, 200, contentType(f), Files.readAllBytes(f));
	}

	static String htmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String xmlEscape(String s) {
		return htmlEscape(s).replace("'", "&apos;");
	}

	// ---------------------------------------------------------------- JSON

	// JSON in UTF-8, as servers send it: control characters as \\uXXXX.
	static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		writeJson(o, sb);
		return sb.toString();
	}

	static void writeJson(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				writeJson(String.valueOf(e.getKey()), sb);
				sb.append(':');
				writeJson(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object v : (List<?>) o) {
				sb.append(sep);
				writeJson(v, sb);
				sep = ",";
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(o);
		}
	}

	// Objects as Map, arrays as List, strings and numbers as String, true/false as Boolean, null as null.
	// Text that is not JSON gives null.
	static Object parseJson(String s) {
		try {
			int[] pos = { 0 };
			Object v = jsonValue(s, pos);
			skipWs(s, pos);
			return pos[0] == s.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void skipWs(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	static Object jsonValue(String s, int[] pos) {
		skipWs(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			pos[0]++;
			skipWs(s, pos);
			if (s.charAt(pos[0]) == '}') {
				pos[0]++;
				return m;
			}
			while (true) {
				String k = (String) jsonValue(s, pos);
				skipWs(s, pos);
				if (s.charAt(pos[0]++) != ':') throw new IllegalArgumentException();
				m.put(k, jsonValue(s, pos));
				skipWs(s, pos);
				char d = s.charAt(pos[0]++);
				if (d == '}') return m;
				if (d != ',') throw new IllegalArgumentException();
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			pos[0]++;
			skipWs(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return l;
			}
			while (true) {
				l.add(jsonValue(s, pos));
				skipWs(s, pos);
				char d = s.charAt(pos[0]++);
				if (d == ']') return l;
				if (d != ',') throw new IllegalArgumentException();
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			pos[0]++;
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					switch (c) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
					default: sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
		String word = s.substring(start, pos[0]);
		if (word.equals("null")) return null;
		if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
		if (!word.matches("-?[0-9][0-9.eE+-]*")) throw new IllegalArgumentException(word);
		return word;
	}

	// ---------------------------------------------------------------- XMPP (Facebook chat)

	// One client stream. No TLS; SASL X-FACEBOOK-PLATFORM; bind, session, roster; messages routed to the
	// recipient's streams by bare JID "-<fb id>@chat.facebook.com". A message to a user with no stream is
	// queued and handed over when that user next sends available presence.
	static class XmppSession implements Runnable {
		static final Map<String, List<XmppSession>> ONLINE = new HashMap<>();
		static final Map<String, List<String>> OFFLINE = new HashMap<>();

		final Socket socket;
		Writer out;
		Reader in;
		String nonce, fbId, jid;
		boolean authenticated;

		XmppSession(Socket socket) {
			this.socket = socket;
		}

		// Hands a <message> stanza to every stream of fbId, or keeps it until that user is online.
		static void deliver(String fbId, String stanza) {
			List<XmppSession> targets;
			synchronized (ONLINE) {
				targets = ONLINE.get(fbId);
				if (targets == null || targets.isEmpty()) {
					OFFLINE.computeIfAbsent(fbId, k -> new ArrayList<>()).add(stanza);
					return;
				}
				targets = new ArrayList<>(targets);
			}
			for (XmppSession s : targets) s.write(stanza);
		}

		synchronized void write(String s) {
			try {
				out.write(s);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			synchronized (ONLINE) {
				if (fbId != null && ONLINE.containsKey(fbId)) ONLINE.get(fbId).remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try {
				out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				in = new java.io.BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				StringBuilder stanza = new StringBuilder();
				int depth = 0;
				while (true) {
					int c;
					StringBuilder text = new StringBuilder();
					while ((c = in.read()) != '<') {
						if (c < 0) return;
						text.append((char) c);
					}
					if (depth > 0) stanza.append(text);
					String tag = readTag();
					if (tag == null) return;
					if (tag.startsWith("<?") || tag.startsWith("<!")) continue;
					if (tag.startsWith("<stream:stream")) {
						openStream();
						continue;
					}
					if (tag.startsWith("</stream:stream")) {
						write("</stream:stream>");
						return;
					}
					stanza.append(tag);
					if (tag.startsWith("</")) depth--;
					else if (!tag.endsWith("/>")) depth++;
					if (depth == 0) {
						handle(stanza.toString());
						stanza.setLength(0);
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) e.printStackTrace();
			} finally {
				close();
			}
		}

		// The rest of a tag after '<', up to its '>' outside quotes.
		String readTag() throws IOException {
			StringBuilder sb = new StringBuilder("<");
			char quote = 0;
			int c;
			while ((c = in.read()) >= 0) {
				sb.append((char) c);
				if (quote != 0) {
					if (c == quote) quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = (char) c;
				} else if (c == '>') {
					return sb.toString();
				}
			}
			return null;
		}

		void openStream() {
			StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' id='" + Long.toHexString(System.nanoTime())
					+ "' from='" + CHAT_HOST + "' version='1.0'><stream:features>");
			if (authenticated) {
				sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
			} else {
				// Only X-FACEBOOK-PLATFORM is offered; Facebook's chat server also listed
				// DIGEST-MD5 for password logins.
				sb.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>");
			}
			write(sb.append("</stream:features>").toString());
		}

		void handle(String xml) throws Exception {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Element e = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			String name = e.getTagName();
			if (name.equals("auth")) {
				if (!"X-FACEBOOK-PLATFORM".equals(e.getAttribute("mechanism"))) {
					write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><invalid-mechanism/></failure>");
					return;
				}
				nonce = Long.toHexString(System.nanoTime() ^ 0x5DEECE66DL);
				String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
				write("<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
						+ Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
			} else if (name.equals("response")) {
				Map<String, String> r = new HashMap<>();
				parseForm(new String(Base64.getMimeDecoder().decode(e.getTextContent().trim()), StandardCharsets.UTF_8), r);
				Fb f = FB_TOKENS.get(String.valueOf(r.get("access_token")));
				if (f == null || nonce == null || !nonce.equals(r.get("nonce")) || !String.valueOf(appId).equals(r.get("api_key"))) {
					write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
					return;
				}
				fbId = f.id;
				authenticated = true;
				write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
			} else if (name.equals("iq")) {
				iq(e);
			} else if (name.equals("presence") && authenticated && jid != null) {
				String type = e.getAttribute("type");
				if (type.isEmpty() || type.equals("available")) {
					List<String> pending;
					synchronized (ONLINE) {
						ONLINE.computeIfAbsent(fbId, k -> new ArrayList<>()).remove(this);
						ONLINE.get(fbId).add(this);
						pending = OFFLINE.remove(fbId);
					}
					if (pending != null) for (String s : pending) write(s);
				}
			} else if (name.equals("message") && authenticated && jid != null) {
				String to = e.getAttribute("to").replaceAll("/.*", "");
				if (!to.startsWith("-") || !to.endsWith("@" + CHAT_HOST)) return;
				e.setAttribute("from", jid);
				deliver(to.substring(1, to.indexOf('@')), serialize(e));
			}
		}

		void iq(Element e) throws Exception {
			String id = e.getAttribute("id"), type = e.getAttribute("type");
			if (!type.equals("get") && !type.equals("set")) return;
			Element child = null;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) child = (Element) n;
			}
			String ns = child == null ? "" : child.getAttribute("xmlns");
			String head = "<iq type='result' id='" + xmlEscape(id) + "'" + (jid != null ? " to='" + jid + "'" : "") + ">";
			if (!authenticated) {
				write("<iq type='error' id='" + xmlEscape(id) + "'><error type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
				String resource = child.getTextContent().trim();
				jid = "-" + fbId + "@" + CHAT_HOST + "/" + (resource.isEmpty() ? "stub" : resource);
				synchronized (ONLINE) {
					ONLINE.computeIfAbsent(fbId, k -> new ArrayList<>()).add(this);
				}
				write(head.replace(" to='" + jid + "'", "") + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
						+ xmlEscape(jid) + "</jid></bind></iq>");
			} else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
				StringBuilder sb = new StringBuilder(head).append("<query xmlns='jabber:iq:roster'>");
				for (String friend : FRIENDS.getOrDefault(fbId, Set.of())) {
					sb.append("<item jid='-").append(friend).append('@').append(CHAT_HOST).append("' name='")
							.append(xmlEscape(FB.get(friend).name)).append("' subscription='both'/>");
				}
				write(sb.append("</query></iq>").toString());
			} else {
				write(head + "</iq>");
			}
		}

		static String serialize(Element e) throws Exception {
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(sw));
			return sw.toString();
		}
	}
}
