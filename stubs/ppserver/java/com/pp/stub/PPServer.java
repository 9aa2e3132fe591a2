package com.pp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A stand-in for PP's servers, which can't be had. It listens on 127.0.0.1 (an ephemeral port) as
 * the JVM's HTTP proxy, so the SDK's requests for its hosts (open.api.example, config.api.example,
 * log.api.example, m.web.example, apk.example, feedback.example) arrive here and are answered by
 * their host and path, from the data files in stubs/ppserver/data:
 * <ul>
 * <li>POST .../api/&lt;method&gt;: the SDK's JSON commands (see {@link Commands}), answered in plain JSON.</li>
 * <li>GET http://feedback.example/...: an ad's feedback URL, recorded in {@link #feedbacks}.</li>
 * <li>GET http://&lt;host&gt;/&lt;path&gt;: the file data/files/&lt;host&gt;/&lt;path&gt; (APKs, icons, the web
 * store's index.html), honouring Range (206 + Content-Range); 404 if there is none.</li>
 * </ul>
 * API: {@link #start()} (idempotent) starts it and sets http.proxyHost/http.proxyPort;
 * {@link #logs} holds the log.upload bodies received (m9 bodies decoded), {@link #feedbacks} the
 * feedback URLs asked; tests may clear both.
 */
public class PPServer {

	public static final File DATA = new File("stubs/ppserver/data");
	public static final List<String> logs = new CopyOnWriteArrayList<String>();
	public static final List<String> feedbacks = new CopyOnWriteArrayList<String>();
	private static HttpServer server;

	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/", PPServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.clearProperty("http.nonProxyHosts");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestURI().getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			}
			String path = ex.getRequestURI().getPath();
			if ("feedback.example".equals(host)) {
				feedbacks.add(ex.getRequestURI().toString());
				send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String json = Commands.answer(path.substring(path.lastIndexOf('/') + 1), body);
				send(ex, json == null ? 404 : 200, "application/json; charset=utf-8",
						(json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
			} else {
				file(ex, new File(DATA, "files/" + host + path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = r[0].isEmpty() ? len - Long.parseLong(r[1]) : Long.parseLong(r[0]);
			to = r[0].isEmpty() || r[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(r[1]), len - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		byte[] data = new byte[(int) (to - from + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(from);
			raf.readFully(data);
		}
		String name = f.getName();
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, range != null ? 206 : 200, name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
				: "application/octet-stream", data);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
