package com.syvonix.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the mDesign server, the app's own back end (not to be had here), on 127.0.0.1 and a
 * free port: serves a folder of files, Basic-auth sign-in with an auth cookie, data requests, the
 * Mobile Services API of the Arrow/Zumo sign-in and Service-Bus style queues for the asb push
 * system. Used by tests and the start command only.
 */
public class MDesignServer {
	private final File root;
	private HttpServer server;
	private ExecutorService executor;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Set<String> cookies = ConcurrentHashMap.newKeySet();
	private final Set<String> zumoTokens = ConcurrentHashMap.newKeySet();
	private final List<String> zumoMessages = new CopyOnWriteArrayList<String>();
	private final Map<String, Map<String, BlockingQueue<String>>> topics = new ConcurrentHashMap<String, Map<String, BlockingQueue<String>>>();
	private volatile String asbKey;

	public MDesignServer(File root) {
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void addUser(String username, String password) {
		users.put(username, password);
	}

	/** Bodies received by /api/sendmessage, in order. */
	public List<String> getZumoMessages() {
		return zumoMessages;
	}

	/** The key that signs asb requests; none set, every asb request is refused. */
	public void setAsbKey(String key) {
		asbKey = key;
	}

	/** Subscriptions of an asb topic (for tests). */
	public Set<String> getAsbSubscriptions(String topic) {
		return topics.getOrDefault(topic, Map.of()).keySet();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/mdesign/0/procs/authenticateme.html")) {
				if (basicAuth(ex)) {
					send(ex, 200, "text/plain", "OK");
				} else {
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"mDesign\"");
					send(ex, 401, "text/plain", "Unauthorized");
				}
			} else if (path.equals("/mdesign/0/procs/datarequest") && ex.getRequestMethod().equals("POST")) {
				dataRequest(ex);
			} else if (path.startsWith("/api/")) {
				api(ex, path.substring(5));
			} else if (path.startsWith("/asb/")) {
				asb(ex, path.substring(5).split("/"));
			} else {
				file(ex, path);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** True for Basic auth of a known user; then also issues a new auth cookie. */
	private boolean basicAuth(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (pair.length < 2 || !pair[1].equals(users.get(pair[0]))) {
			return false;
		}
		String token = UUID.randomUUID().toString();
		cookies.add(token);
		ex.getResponseHeaders().add("Set-Cookie", "auth=" + token + "; Path=/");
		return true;
	}

	private boolean hasAuthCookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				cookie = cookie.trim();
				if (cookie.startsWith("auth=") && cookies.contains(cookie.substring(5))) {
					return true;
				}
			}
		}
		return false;
	}

	private void dataRequest(HttpExchange ex) throws IOException {
		if (!hasAuthCookie(ex) && !basicAuth(ex)) {
			send(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		JsonElement data = parse(body(ex));
		if (data == null || !data.isJsonObject()) {
			send(ex, 400, "text/plain", "Bad request");
			return;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("result", true);
		reply.add("data", data);
		send(ex, 200, "application/json", reply.toString());
	}

	private void api(HttpExchange ex, String name) throws IOException {
		Map<String, String> query = query(ex);
		String body = body(ex);
		if (name.equals("authenticateme")) {
			JsonElement credentials = parse(body);
			JsonObject c = credentials != null && credentials.isJsonObject() ? credentials.getAsJsonObject() : new JsonObject();
			String username = c.has("username") ? c.get("username").getAsString() : null;
			String password = c.has("password") ? c.get("password").getAsString() : null;
			if (username == null || password == null || !password.equals(users.get(username))) {
				send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			zumoTokens.add(token);
			JsonObject user = new JsonObject();
			user.addProperty("userId", username);
			JsonObject reply = new JsonObject();
			reply.add("user", user);
			reply.addProperty("authenticationToken", token);
			send(ex, 200, "application/json", reply.toString());
		} else if (name.equals("logout")) {
			if (query.containsKey("token")) {
				zumoTokens.remove(query.get("token"));
			}
			send(ex, 200, "application/json", "{}");
		} else if (name.equals("sendmessage")) {
			if (query.containsKey("token") && zumoTokens.contains(query.get("token"))) {
				zumoMessages.add(body);
				send(ex, 200, "application/json", "{}");
			} else {
				send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
			}
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** parts: topic/subscriptions/sub (PUT), topic/messages (POST), topic/subscriptions/sub/messages/head (DELETE). */
	private void asb(HttpExchange ex, String[] parts) throws Exception {
		if (!asbSigned(ex)) {
			send(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		String method = ex.getRequestMethod();
		Map<String, BlockingQueue<String>> subs = topics.computeIfAbsent(parts[0], k -> new ConcurrentHashMap<String, BlockingQueue<String>>());
		if (method.equals("PUT") && parts.length == 3 && parts[1].equals("subscriptions")) {
			send(ex, subs.putIfAbsent(parts[2], new LinkedBlockingQueue<String>()) == null ? 201 : 200, "text/plain", "");
		} else if (method.equals("POST") && parts.length == 2 && parts[1].equals("messages")) {
			String body = body(ex);
			for (BlockingQueue<String> queue : subs.values()) {
				queue.add(body);
			}
			send(ex, 201, "text/plain", "");
		} else if (method.equals("DELETE") && parts.length == 5 && parts[1].equals("subscriptions") && parts[3].equals("messages") && parts[4].equals("head")) {
			BlockingQueue<String> queue = subs.get(parts[2]);
			if (queue == null) {
				send(ex, 404, "text/plain", "Not found");
				return;
			}
			int timeout = Math.max(0, Math.min(5, Integer.parseInt(query(ex).getOrDefault("timeout", "1"))));
			String message = queue.poll(timeout, TimeUnit.SECONDS);
			send(ex, message == null ? 204 : 200, "text/plain; charset=utf-8", message == null ? "" : message);
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** True for a SharedAccessSignature whose sig is the HMAC-SHA256, with the asb key, of the encoded /asb URI + "\n" + se. */
	private boolean asbSigned(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (asbKey == null || auth == null || !auth.startsWith("SharedAccessSignature ")) {
			return false;
		}
		Map<String, String> token = query(auth.substring(22).trim());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(asbKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String resource = URLEncoder.encode(getBaseUrl() + "/asb", StandardCharsets.UTF_8);
		byte[] sig = mac.doFinal((resource + "\n" + token.get("se")).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(sig).equals(token.get("sig"));
	}

	private void file(HttpExchange ex, String path) throws IOException {
		String base = root.getCanonicalPath() + File.separator;
		File f = new File(root, path).getCanonicalFile();
		if (!f.getPath().startsWith(base) || !f.isFile()) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String name = f.getName();
		String type = name.endsWith(".html") ? "text/html" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".zip") ? "application/zip" : "text/plain";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static Map<String, String> query(HttpExchange ex) {
		return query(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static JsonElement parse(String text) {
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
