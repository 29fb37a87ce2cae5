/*
 * Stand-in for the app's web, chat, upload and image servers (web.example, talk.example,
 * chat.example, io.upload.example and img.example), which can't be had here.
 *
 * One server on a loopback port, set as the JVM's http and https proxy (useAsProxy). A proxied
 * request names its host in the request line, which tells the servers apart. The public port is
 * a small raw front: "CONNECT talk.example:443" is answered and tunnelled to an internal
 * HttpsServer whose certificate (made with the JDK's keytool at start) is for talk.example and
 * chat.example; anything else is relayed to an internal plain HttpServer. Both share one handler.
 * All state is kept in memory and every answer is computed from it and the request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
	static final String STORE_PASS = "standin";
	static final String IMG_ROOT = "http://img.example/";
	/** coins one translation costs, and the text a caller reads as "not enough" */
	static final int TRANS_PRICE = 1;
	static final String NOT_ENOUGH = "not enough coin";

	/** users by uid; a test may change them, e.g. raise vip or coin */
	public final Map<String, User> users = new ConcurrentHashMap<>();
	/** reported as vos by action/home/pull */
	public volatile String version = "1.0.0";
	/** a user counts as online while a request of theirs was seen within this time */
	public volatile long onlineMillis = 60000;

	final Map<String, String> tokens = new ConcurrentHashMap<>();
	final List<Msg> msgs = new CopyOnWriteArrayList<>();
	final List<Feed> feeds = new CopyOnWriteArrayList<>();
	final List<Mark> visits = new CopyOnWriteArrayList<>(), follows = new CopyOnWriteArrayList<>();
	final List<Gift> gifts = new CopyOnWriteArrayList<>();
	final Map<String, byte[]> images = new ConcurrentHashMap<>();
	/** per user: the online state of each contact as last told to that user's heartbeat */
	final Map<String, Map<String, Boolean>> lifeSeen = new ConcurrentHashMap<>();
	final AtomicLong seq = new AtomicLong(100), userSeq = new AtomicLong(10000);
	final JsonArray cards, flowers;
	private long lastMsgTime;

	private final Web web = new Web(this);
	private final Talk talk = new Talk(this);
	private ExecutorService pool;
	private ServerSocket front;
	private HttpServer plain;
	private HttpsServer tls;
	private Path keyStore;

	ServerStandIn() throws IOException {
		InputStream in = ServerStandIn.class.getResourceAsStream("/standin/store.json");
		if (in == null) throw new IOException("standin/store.json is not on the class path");
		JsonObject store = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		cards = store.getAsJsonArray("cards");
		flowers = store.getAsJsonArray("flowers");
		// each catalogue entry's picture is a plain placeholder in its colour
		for (JsonElement e : cards) catalogueImage(e.getAsJsonObject(), "url");
		for (JsonElement e : flowers) {
			JsonObject f = catalogueImage(e.getAsJsonObject(), "cover");
			StringBuilder urls = new StringBuilder();
			int i = 0;
			for (JsonElement c : f.getAsJsonArray("more")) {
				String id = f.get("id").getAsString() + "m" + (++i);
				images.put(id, solid(Color.decode(c.getAsString()), 320, 240));
				urls.append(urls.length() > 0 ? "," : "").append(imageUrl(id));
			}
			f.addProperty("urls", urls.toString());
		}
	}

	private JsonObject catalogueImage(JsonObject o, String key) {
		String id = o.get("id").getAsString();
		images.put(id, solid(Color.decode(o.get("color").getAsString()), 240, 240));
		o.addProperty(key, imageUrl(id));
		return o;
	}

	public static ServerStandIn start(int port) {
		try {
			ServerStandIn s = new ServerStandIn();
			s.open(port);
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("server stand-in on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}

	public int port() {
		return front.getLocalPort();
	}

	public void useAsProxy() {
		String port = String.valueOf(port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private void open(int port) throws Exception {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		plain = HttpServer.create(new InetSocketAddress(lo, 0), 50);
		plain.createContext("/", this::serve);
		plain.setExecutor(pool);
		plain.start();
		keyStore = makeKeyStore();
		tls = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
		SSLContext ctx = sslContext();
		// sets up the JDK's TLS classes now, before a Robolectric test puts Conscrypt first among the
		// security providers: the JDK's named groups fail on Conscrypt's EC parameters
		ctx.createSSLEngine();
		tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
		tls.createContext("/", this::serve);
		tls.setExecutor(pool);
		tls.start();
		front = new ServerSocket(port, 50, lo);
		Thread t = new Thread(() -> {
			while (!front.isClosed()) {
				try {
					Socket c = front.accept();
					pool.execute(() -> relay(c));
				} catch (Exception e) {
					return;
				}
			}
		}, "standin-front");
		t.setDaemon(true);
		t.start();
	}

	/** Reads the first request line: CONNECT goes to the TLS server, anything else to the plain one. */
	private void relay(Socket c) {
		try (Socket client = c) {
			InputStream in = client.getInputStream();
			String line = readLine(in);
			if (line == null) return;
			boolean connect = line.startsWith("CONNECT ");
			try (Socket inner = new Socket(InetAddress.getLoopbackAddress(),
					(connect ? tls : plain).getAddress().getPort())) {
				if (connect) {
					while (true) {
						String h = readLine(in);
						if (h == null || h.isEmpty()) break;
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					inner.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				pool.execute(() -> pipe(inner, client));
				pipe(client, inner);
			}
		} catch (IOException ignored) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1 && ch != '\n') {
			if (ch != '\r') b.write(ch);
		}
		return ch == -1 && b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException ignored) {
		}
	}

	private static Path makeKeyStore() throws Exception {
		Path dir = Files.createTempDirectory("standin");
		Path ks = dir.resolve("talk.p12");
		dir.toFile().deleteOnExit();
		ks.toFile().deleteOnExit();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		if (!new File(keytool).canExecute()) keytool = "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "talk", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=talk.example", "-ext", "SAN=dns:talk.example,dns:chat.example", "-storetype", "PKCS12",
				"-keystore", ks.toString(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		return ks;
	}

	private SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply out;
		try {
			Req r = new Req(ex);
			out = "web.example".equals(r.host) ? web.handle(r) : talk.handle(r);
			if (out == null) out = new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			out = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out.body);
		}
	}

	// ---- shared helpers for Web and Talk ----

	/** The user the cookie's token belongs to; null if the token is unknown or clientId names another user. */
	User auth(Req r) {
		String uid = tokens.get(r.tok);
		String cid = r.p.get("clientId");
		if (uid == null || (cid != null && !cid.equals(uid))) return null;
		User u = users.get(uid);
		if (u != null) u.seen = System.currentTimeMillis();
		return u;
	}

	String newToken(User u) {
		String tok = UUID.randomUUID().toString().replace("-", "");
		tokens.put(tok, u.id);
		u.seen = System.currentTimeMillis();
		return tok;
	}

	boolean online(User u) {
		return u != null && System.currentTimeMillis() - u.seen < onlineMillis;
	}

	/** The fields every list shows of a user. */
	JsonObject brief(User u) {
		return obj("id", u.id, "name", u.name, "avatar", u.avatar, "gender", u.gender, "vip", u.vip,
				"country", u.country, "monologue", u.monologue, "net", online(u));
	}

	static int age(User u) {
		return Period.between(LocalDate.parse(u.birth), LocalDate.now()).getYears();
	}

	static long birthMillis(User u) {
		return LocalDate.parse(u.birth).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Takes coins from the user if there are enough. */
	boolean pay(User u, int price) {
		synchronized (u) {
			if (u.coin < price) return false;
			u.coin -= price;
			return true;
		}
	}

	/** The translation stand-in: the text marked with the language code. */
	static String translate(String text, String code) {
		return "[" + code + "] " + text;
	}

	Msg addMsg(String from, String to, String content, String url, int type, String trans) {
		synchronized (msgs) {
			lastMsgTime = Math.max(System.currentTimeMillis(), lastMsgTime + 1);
			Msg m = new Msg(seq.incrementAndGet(), from, to, content, url, type, trans, lastMsgTime);
			msgs.add(m);
			return m;
		}
	}

	static String imageUrl(String id) {
		return IMG_ROOT + id + ".jpg";
	}

	/** The image id in a path or url the stand-in handed out, whatever size suffix was added. */
	static String imageId(String s) {
		if (s.startsWith(IMG_ROOT)) s = s.substring(IMG_ROOT.length());
		int i = 0;
		while (i < s.length() && Character.isLetterOrDigit(s.charAt(i))) i++;
		return s.substring(0, i);
	}

	static byte[] solid(Color color, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return jpeg(img);
	}

	static byte[] jpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decoded image, or null if the bytes are no image ImageIO reads. */
	static BufferedImage readImage(byte[] b) {
		try {
			return ImageIO.read(new ByteArrayInputStream(b));
		} catch (IOException e) {
			return null;
		}
	}

	static JsonObject findById(JsonArray arr, String id) {
		for (JsonElement e : arr) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	static <T> List<T> page(List<T> list, int index, int size) {
		if (size <= 0) size = 20;
		int from = Math.max(index - 1, 0) * size;
		return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(from + size, list.size()));
	}

	static long ago(long time) {
		return Math.max(0, System.currentTimeMillis() - time);
	}

	/** A JSON object from key/value pairs; a null value is written as "". */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add(k, (JsonElement) v);
			else if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
			else o.addProperty(k, v == null ? "" : v.toString());
		}
		return o;
	}

	static Map<String, String> form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return into;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			into.put(decode(k), decode(v));
		}
		return into;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---- state records ----

	static final class Msg {
		final long id, time;
		final String from, to, content, url, trans;
		final int type;
		/** delivered to the receiver (by a heartbeat or the contact list), and marked read by the receiver */
		volatile boolean delivered, read;

		Msg(long id, String from, String to, String content, String url, int type, String trans, long time) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.content = content;
			this.url = url;
			this.type = type;
			this.trans = trans;
			this.time = time;
		}

		boolean between(String a, String b) {
			return (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
		}
	}

	static final class Feed {
		final String id, uid, text;
		final List<String> urls;
		final long time = System.currentTimeMillis();

		Feed(String id, String uid, String text, List<String> urls) {
			this.id = id;
			this.uid = uid;
			this.text = text;
			this.urls = urls;
		}
	}

	/** A visit or a follow: from one user to another, at a time. */
	static final class Mark {
		final String from, to;
		final long time = System.currentTimeMillis();

		Mark(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	static final class Gift {
		final String id, from, to, card, words;
		final long time = System.currentTimeMillis();

		Gift(String id, String from, String to, String card, String words) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.card = card;
			this.words = words;
		}
	}

	static final class Req {
		final String host, path;
		final String tok;
		final Map<String, String> p = new HashMap<>();

		Req(HttpExchange ex) throws IOException {
			URI u = ex.getRequestURI();
			String h = u.getHost();
			if (h == null) h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			String raw = u.getRawPath() == null ? "" : u.getRawPath();
			path = raw.startsWith("/") ? raw.substring(1) : raw;
			form(u.getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String t = "";
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					if (c.trim().startsWith("tok=")) t = c.trim().substring(4);
				}
			}
			tok = t;
		}

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		long num(String k) {
			try {
				return Long.parseLong(get(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(JsonObject o) {
			return o == null ? null : new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
