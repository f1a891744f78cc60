/*
 * Stand-in for the game's server: a small HTTP server on this machine, for development and tests.
 * It is not the real server. It speaks the protocol the game's ServerRequest expects:
 *   - a reply has a Content-Length and status 200; it starts with "OK\n", or with "NG\n" followed
 *     by "<code>\n<message>" in Shift_JIS for a refusal;
 *   - a POST body is the payload followed by the int32 1234567890, which this server checks and
 *     strips.
 * Requests it answers:
 *   GET  /check.php?id=..&page=..&ver=..&uid=..  the boot server check (Game.fetchBytes):
 *        "OK\n<notices>\n<newest version>". The newest version is the one given on the command
 *        line, else the version the game sent; notices come from -Dnotices (default "0", none).
 *   POST /save.php?uid=..&ver=..&file=info|save&index=N&date=(..)  an upload chunk of
 *        SaveDataForm; stored as <dir>/<uid>_<date>_<file>_<index>.bin, answered "OK\n".
 *   GET  /index.html  the game's web page (GameConfig.fromGameUrl): a plain page.
 * Anything else is refused with NG.
 *
 * Run: java stubs/GameServer.java PORT [NEWEST_VERSION] [UPLOAD_DIR]
 * (the game's address setting is GameConfig.serverUrl: -Dralrarex.server.port=PORT, default 8765).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	static final int TRAILER = 1234567890;
	static String newestVersion;
	static Path uploadDir;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		newestVersion = args.length > 1 ? args[1] : null;
		uploadDir = Paths.get(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/gameserver-uploads");
		Files.createDirectories(uploadDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		System.out.println("GameServer listening on http://127.0.0.1:" + port + "/ uploads in " + uploadDir);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
			if (path.endsWith("/check.php") && q.containsKey("id") && q.containsKey("ver")) {
				String newest = newestVersion != null ? newestVersion : q.get("ver");
				reply(ex, "text/plain", ("OK\n" + System.getProperty("notices", "0") + "\n" + newest).getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/save.php") && "POST".equals(ex.getRequestMethod()) && q.containsKey("file")) {
				if (body.length < 4 || trailer(body) != TRAILER) {
					refuse(ex, -98, "送信データが壊れています。");
					return;
				}
				String name = safe(q.get("uid")) + "_" + safe(q.get("date")) + "_" + safe(q.get("file")) + "_" + safe(q.get("index")) + ".bin";
				Files.write(uploadDir.resolve(name), java.util.Arrays.copyOf(body, body.length - 4));
				reply(ex, "text/plain", "OK\n".getBytes(StandardCharsets.US_ASCII));
			} else if (path.equals("/") || path.endsWith("/index.html")) {
				reply(ex, "text/html; charset=UTF-8", "<html><body><h1>Game page (stand-in)</h1></body></html>".getBytes(StandardCharsets.UTF_8));
			} else {
				refuse(ex, -99, "不明な要求です。");
			}
		} finally {
			ex.close();
		}
	}

	static int trailer(byte[] b) {
		int n = b.length;
		return ((b[n - 4] & 0xff) << 24) | ((b[n - 3] & 0xff) << 16) | ((b[n - 2] & 0xff) << 8) | (b[n - 1] & 0xff);
	}

	static void refuse(HttpExchange ex, int code, String message) throws IOException {
		reply(ex, "text/plain; charset=Shift_JIS", ("NG\n" + code + "\n" + message).getBytes(Charset.forName("Shift_JIS")));
	}

	static void reply(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static String safe(String s) {
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
