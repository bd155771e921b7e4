// Stand-in back-end (replacement for the app's servers and the app store's page of an app): start/stop, HTTP(S) front door, shared helpers.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {
	public static final String VERSION = "1.0.0";
	private static volatile Backend current;

	public final Store store = new Store();
	public final File dataDir;
	final Accounts accounts = new Accounts(this);
	final Chain chain = new Chain(this);
	final Chat chat;
	private final List<HttpServer> servers = new ArrayList<>();
	private ExecutorService pool;

	private Backend(File dataDir) {
		this.dataDir = dataDir;
		this.chat = new Chat(this);
	}

	/** Starts every listener with a fresh store; dataDir receives attachments/ and outbox/ (both emptied). */
	public static synchronized Backend start(File dataDir) throws Exception {
		if (current != null) current.stop();
		for (String sub : new String[] {"attachments", "outbox"}) {
			File d = new File(dataDir, sub);
			File[] old = d.listFiles();
			if (old != null) for (File f : old) f.delete();
			d.mkdirs();
		}
		Backend b = new Backend(dataDir);
		current = b;
		b.pool = Executors.newCachedThreadPool();
		HttpHandler h = b::serve;
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] {https, HttpServer.create(new InetSocketAddress(80), 50),
				HttpServer.create(new InetSocketAddress(15672), 50)}) {
			s.createContext("/", h);
			s.setExecutor(b.pool);
			s.start();
			b.servers.add(s);
		}
		b.chat.start();
		return b;
	}

	public static Store store() {
		return current == null ? null : current.store;
	}

	public static Backend current() {
		return current;
	}

	public synchronized void stop() {
		for (HttpServer s : servers) s.stop(0);
		servers.clear();
		chat.stop();
		if (pool != null) pool.shutdownNow();
		if (current == this) current = null;
	}

	public static void main(String[] args) throws Exception {
		Backend b = start(new File(args.length > 0 ? args[0] : "backend-data"));
		for (int i = 1; i < args.length; i++) { // app id=version, published on the app store page
			String[] kv = args[i].split("=", 2);
			b.store.published.put(kv[0], kv[1]);
		}
		System.out.println("backend running, data in " + b.dataDir.getAbsolutePath());
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		Thread.currentThread().join();
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("backend.keystore", "stubs/server/keystore.jks");
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void serve(HttpExchange ex) throws IOException {
		Resp r;
		try {
			Req q = new Req(ex);
			String p = q.path;
			if (p.startsWith("/user/")) r = accounts.handle(q);
			else if (p.startsWith("/chain/") || p.startsWith("/documents/") || p.startsWith("/v1/documents/")) r = chain.handle(q);
			else if (p.equals("/status/version")) r = Resp.text("status-api " + VERSION);
			else if (p.equals("/version.php")) r = Resp.text("chat-api " + VERSION);
			else if (p.equals("/store/apps/details")) r = appStorePage(q.p("id"));
			else if (p.equals("/") && q.method.equals("GET")) r = Resp.text("ok");
			else r = chat.handleHttp(q);
		} catch (Exception e) {
			e.printStackTrace();
			r = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) try (OutputStream o = ex.getResponseBody()) {
			o.write(r.body);
		}
		ex.close();
	}

	/** The app store's page of an app: the version published for it, or 404. */
	private Resp appStorePage(String appId) {
		String version;
		synchronized (store) {
			version = store.published.get(appId);
		}
		if (version == null) return new Resp(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		return new Resp(200, "text/html; charset=utf-8",
				("<html><body><div itemprop=\"softwareVersion\">" + version + "</div></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers shared by the parts ----

	static class Req {
		final String method, path, contentType, authorization;
		final byte[] body;
		final Map<String, String> params = new LinkedHashMap<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			body = readAll(ex.getRequestBody());
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if (contentType.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8), params);
		}

		String p(String k) {
			String v = params.get(k);
			return v == null ? "" : v.trim();
		}

		JsonObject json() {
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	static class Resp {
		final int code;
		final String type;
		final byte[] body;

		Resp(int code, String type, byte[] body) {
			this.code = code; this.type = type; this.body = body;
		}

		static Resp text(String s) {
			return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Resp json(JsonElement j) {
			return new Resp(200, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Resp status(int s) {
			return json(obj("status", s));
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
		return o.toByteArray();
	}

	/** Builds a JSON object from key/value pairs (String, Number, Boolean or JsonElement values). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add(k, (JsonElement) v);
			else if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
			else o.addProperty(k, v == null ? "" : v.toString());
		}
		return o;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int num(JsonObject o, String k, int def) {
		try {
			String s = str(o, k);
			return s.isEmpty() ? def : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC. */
	static String fmt(long ms) {
		return utc("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String day(long ms) {
		return utc("yyyy-MM-dd 00:00:00").format(new Date(ms));
	}

	static long parseTime(String s) {
		try {
			return utc("yyyy-MM-dd HH:mm:ss").parse(s.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
