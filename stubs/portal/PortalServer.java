/*
 * Stand-in for the update server and the upload portal the program talks to (update/Updater,
 * upload/Uploader). It is not a rebuild of either server: it answers, on 127.0.0.1, the few
 * requests the two clients make, in the forms their code parses. The program reaches it through
 * its own proxy setting ("proxy=127.0.0.1:PORT" in FireCapture.ini): an HTTP proxy gets the full
 * URL of the named host in the request line, so this server answers by path whatever the host.
 *
 * Start: java stubs/portal/PortalServer.java [port]   (default 8089; 0 picks a free port)
 * It prints "listening on 127.0.0.1:PORT" first.
 *
 * Update server: /versions.txt, /history.txt, /historyBeta.txt, /update.zip, /updateBeta.zip.
 * Portal: /user.php?action=register|check|confirm, /upload.php?user=ID&..., and
 * /uploads.php?user=ID, which lists what a user has uploaded. Users and uploads are kept in memory
 * only. A registration stays pending until its confirmation link (printed here instead of mailed)
 * is opened. Like an archive, an upload the user's list already holds (same file and start) is
 * answered as not uploaded ("0") and neither kept nor counted.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PortalServer {

	private static final String VERSION = "v2.6.15";
	private static final String VERSION_BETA = "v2.6.16";
	private static final int MAX_COUNT = 10;

	private static class User {
		String id;
		String email;
		String pwd;
		String name;
		String location;
		String shareSession;
		String shareLog;
		String token = "";
		boolean registered;
		List<String> uploads = new ArrayList<>();
		// file and start of each upload kept
		Set<String> held = new HashSet<>();

		String answer() {
			return "ID=" + id + ",EMAIL=" + email + ",PASS=" + pwd + ",NAME=" + name + ",LOCATION=" + location
					+ ",TOKEN=" + token + ",REGISTERED=" + (registered ? "1" : "0") + ",SHARE_SESSION=" + shareSession
					+ ",SHARE_LOG=" + shareLog + ",COUNT=" + uploads.size() + ",MAX_COUNT=" + MAX_COUNT;
		}
	}

	// by email; the default executor runs one exchange at a time
	private static final Map<String, User> USERS = new LinkedHashMap<>();

	private static int port;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
		server.createContext("/", PortalServer::handle);
		server.start();
		port = server.getAddress().getPort();
		System.out.println("listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());

			switch (path) {
			case "/versions.txt":
				send(ex, 200, "version=" + VERSION + "\nversionBeta=" + VERSION_BETA + "\n");
				break;
			case "/history.txt":
				send(ex, 200, VERSION + "\n- update from the portal stand-in\n");
				break;
			case "/historyBeta.txt":
				send(ex, 200, VERSION_BETA + " beta\n- beta update from the portal stand-in\n");
				break;
			case "/update.zip":
				send(ex, 200, zip(VERSION));
				break;
			case "/updateBeta.zip":
				send(ex, 200, zip(VERSION_BETA));
				break;
			case "/user.php":
				send(ex, 200, user(q));
				break;
			case "/upload.php":
				send(ex, 200, upload(q, ex.getRequestURI().getQuery(), new String(body, StandardCharsets.UTF_8)));
				break;
			case "/uploads.php":
				User u = byId(q.get("user"));
				send(ex, u == null ? 404 : 200, u == null ? "Error: unknown user" : String.join("\n", u.uploads));
				break;
			default:
				send(ex, 404, "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "Error: " + e);
		}
	}

	private static String user(Map<String, String> q) {
		String action = q.getOrDefault("action", "");
		if (action.equals("confirm")) {
			for (User u : USERS.values()) {
				if (!u.token.isEmpty() && u.token.equals(q.get("token"))) {
					u.registered = true;
					u.token = "";
					return "Registration confirmed";
				}
			}
			return "Error: unknown token";
		}

		String email = q.get("email");
		String pwd = q.get("pwd");
		User u = USERS.get(email);
		if (action.equals("check")) {
			if (u == null) {
				return "Error: unknown user";
			}
			return u.pwd.equals(pwd) ? u.answer() : "Error: wrong password";
		}
		if (action.equals("register")) {
			if (email == null || email.isEmpty() || pwd == null || pwd.isEmpty()) {
				return "Error: email and password required";
			}
			if (u == null) {
				u = new User();
				u.id = String.valueOf(USERS.size() + 1);
				u.email = email;
				u.pwd = pwd;
				USERS.put(email, u);
			} else if (!u.pwd.equals(pwd)) {
				return "Error: email already registered";
			}
			u.name = q.getOrDefault("name", "");
			u.location = q.getOrDefault("location", "");
			u.shareSession = q.getOrDefault("shareSession", "0");
			u.shareLog = q.getOrDefault("shareLog", "0");
			// pending until the link that stands for the mail is opened
			u.registered = false;
			u.token = UUID.randomUUID().toString().replace("-", "");
			System.out.println("confirmation link for " + email + ": http://127.0.0.1:" + port + "/user.php?action=confirm&token="
					+ u.token);
			return u.answer();
		}
		return "Error: unknown action";
	}

	private static String upload(Map<String, String> q, String fields, String content) {
		User u = byId(q.get("user"));
		if (u == null || !u.registered) {
			return "Error: unknown user";
		}
		String session = q.get("FILE") + " " + q.get("TIME");
		if (u.held.contains(session)) {
			return "0";
		}
		if (u.uploads.size() >= MAX_COUNT) {
			return "Error: upload limit reached";
		}
		u.held.add(session);
		u.uploads.add(fields + "\n" + content);
		return "1";
	}

	private static User byId(String id) {
		for (User u : USERS.values()) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	// the client sends values unencoded apart from spaces, so only %XX is decoded (URI.getQuery)
	private static Map<String, String> query(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
		return map;
	}

	// x86/ and x64/ entries are unpacked by the client for the matching architecture only
	private static byte[] zip(String version) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String name : new String[] { "update.txt", "x64/native.txt", "x86/native.txt" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write((name + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
