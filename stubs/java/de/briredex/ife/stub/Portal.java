/*
 * Stand-in for the on-board portal server (replaces the aircraft's portal: SCM, authentication, the push channel,
 * frontend settings, catalogue, language and theme resources, media, search, news, parental control, shop, chat and
 * the telemetry / acknowledgement sinks). One socket-based HTTP/1.1 server on one port (80 by default) answers every
 * host name of the portal; the hosts file stubs/hosts maps those names to loopback. The DRM licence service is not
 * rebuilt. Data comes from stubs/data.
 */
package de.briredex.ife.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

public class Portal {

	static final ObjectMapper JSON = new ObjectMapper();
	private static Portal sRunning;

	final File mData;
	private final ServerSocket mServer;
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "portal-ping"));
	private volatile boolean mStopped;

	/** Feature switches / global settings, as sent in the SCM and on the push channel. */
	final Map<String, String> mSettings = Collections.synchronizedMap(new LinkedHashMap<>());
	/** token -> clientId */
	final Map<String, String> mTokens = new ConcurrentHashMap<>();
	/** clientId -> open push channels */
	private final Map<String, List<PushChannel>> mChannels = new ConcurrentHashMap<>();
	/** clientId -> {pin, rateList} */
	private final Map<String, String[]> mParental = new ConcurrentHashMap<>();
	/** The SCM's parental control module. */
	private volatile String mParentalModule = "ParentalControl.Pin";
	private volatile int mPaymentTimeout = 60;
	private final List<String> mTelemetry = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mAcknowledgements = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mSettingsRequests = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mSearches = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, byte[]> mThemes = new HashMap<>();
	final Catalog mCatalog;
	final Shop mShop;
	final Chat mChat;
	private final SecureRandom mRandom = new SecureRandom();
	private int mMessageId;

	// ----------------------------------------------------------------- life cycle

	/** Starts the portal on port 80 with the data of stubs/data (relative to the working directory). */
	public static synchronized Portal start() throws IOException {
		return start(new File("stubs/data"), 80);
	}

	/** Starts the portal; a portal already running is returned as it is. */
	public static synchronized Portal start(File data, int port) throws IOException {
		if (sRunning == null) {
			sRunning = new Portal(data, port);
		}
		return sRunning;
	}

	public static synchronized Portal running() {
		return sRunning;
	}

	/** Stops the running portal, closing all connections; its state is lost. */
	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.close();
			sRunning = null;
		}
	}

	private Portal(File data, int port) throws IOException {
		mData = data;
		Properties p = load("settings.properties");
		for (String k : new TreeSet<>(p.stringPropertyNames())) {
			mSettings.put(k, p.getProperty(k));
		}
		mCatalog = new Catalog(new File(data, "catalog"));
		mShop = new Shop(this, load("shop.properties"));
		mChat = new Chat(this);
		zipThemes();
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		// binds where the hosts file puts the portal, so that runs with their own hosts file can share a machine
		mServer.bind(new InetSocketAddress(InetAddress.getByName("api.boardconnect.aero"), port));
		daemon(this::acceptLoop, "portal-accept").start();
		int ping = Integer.parseInt(mSettings.getOrDefault("PingInterval", "5000"));
		mTimer.scheduleAtFixedRate(() -> send(null, "ping!"), ping, ping, TimeUnit.MILLISECONDS);
	}

	private void close() {
		mStopped = true;
		mTimer.shutdownNow();
		try {
			mServer.close();
		} catch (IOException ignored) {
		}
		for (List<PushChannel> list : mChannels.values()) {
			for (PushChannel c : list) {
				c.close();
			}
		}
		mChannels.clear();
	}

	// ----------------------------------------------------------------- calls for runs and tests

	/** Sets a global setting / feature switch (e.g. "AVoD", "Shopping", "CurrentTheme") and pushes it to every client. */
	public void push(String key, String value) {
		mSettings.put(key, value);
		pushMessage("Global", "Global/Host", key, value);
	}

	/** Pushes a crew message; type 0 = ticker, 1 = popup. */
	public void pushCrewMessage(String text, String link, int type) {
		ObjectNode m = JSON.createObjectNode();
		m.put("MessageText", text);
		m.put("Link", link);
		m.put("Type", type);
		pushMessage("Global", "Global/Host", "CrewMessage", m.toString());
	}

	/** Pushes one message to a client ("Global" = all clients); keyValues are Key, Value pairs. */
	public void pushMessage(String recipients, String messagePath, String... keyValues) {
		ObjectNode m = JSON.createObjectNode();
		String now = timestamp();
		m.put("CreatorTimestamp", now);
		m.put("MessagePath", messagePath);
		m.set("Properties", properties((Object[]) keyValues));
		m.put("Recipients", recipients);
		synchronized (this) {
			m.put("ID", String.valueOf(++mMessageId));
		}
		m.put("AcknowledgeRequest", "false");
		m.put("ReceiverTimestamp", now);
		send("Global".equals(recipients) ? null : recipients, m.toString());
	}

	/** Makes every token invalid: the next request with a token gets 401, open push channels are closed. */
	public void revokeTokens() {
		mTokens.clear();
		for (List<PushChannel> list : mChannels.values()) {
			for (PushChannel c : list) {
				c.close();
			}
		}
		mChannels.clear();
	}

	/** Sets the parental control module the SCM names from now on (ParentalControl.Pin by default). */
	public void setParentalModule(String module) {
		mParentalModule = module;
	}

	/** Sets the payment timeout in seconds the SCM names from now on (60 by default). */
	public void setPaymentTimeout(int seconds) {
		mPaymentTimeout = seconds;
	}

	/** The rate list of the parental restriction a client has set, or null. */
	public String parentalRestriction(String clientId) {
		String[] restriction = mParental.get(clientId);
		return restriction == null ? null : restriction[1];
	}

	public List<String> telemetry() {
		return new ArrayList<>(mTelemetry);
	}

	public List<String> acknowledgements() {
		return new ArrayList<>(mAcknowledgements);
	}

	public List<String> settingsRequests() {
		return new ArrayList<>(mSettingsRequests);
	}

	/** The search terms received, in order. */
	public List<String> searches() {
		return new ArrayList<>(mSearches);
	}

	public Set<String> connectedClients() {
		return new HashSet<>(mChannels.keySet());
	}

	public String setting(String key) {
		return mSettings.get(key);
	}

	public Shop shop() {
		return mShop;
	}

	public Chat chat() {
		return mChat;
	}

	// ----------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (!mStopped) {
			try {
				Socket s = mServer.accept();
				daemon(() -> handle(s), "portal-conn").start();
			} catch (IOException e) {
				if (mStopped) {
					return;
				}
			}
		}
	}

	static final class Req {
		String method, path, host = "";
		Map<String, String> query = new HashMap<>();
		Map<String, String> headers = new HashMap<>();
		byte[] body = new byte[0];

		String q(String k) {
			return query.get(k);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static final class Res {
		int status;
		String type;
		byte[] body;

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private void handle(Socket s) {
		boolean keep = false;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			Req r = readRequest(in);
			if (r == null) {
				return;
			}
			OutputStream out = s.getOutputStream();
			if (r.path.equals("/ife-manager-frontend-settings-source")) {
				keep = openPushChannel(r, s, out);
				return;
			}
			Res res;
			try {
				res = route(r);
			} catch (Exception e) {
				res = text(500, e.toString());
			}
			String head = "HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n"
					+ "Content-Type: " + res.type + "\r\n"
					+ "Content-Length: " + res.body.length + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(r.method)) {
				out.write(res.body);
			}
			out.flush();
		} catch (IOException ignored) {
		} finally {
			if (!keep) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static Req readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] first = line.split(" ");
		Req r = new Req();
		r.method = first[0];
		String target = first.length > 1 ? first[1] : "/";
		if (target.startsWith("http://")) {
			target = target.substring(target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7));
		}
		int qi = target.indexOf('?');
		r.path = qi < 0 ? target : target.substring(0, qi);
		if (qi >= 0) {
			for (String pair : target.substring(qi + 1).split("&")) {
				int e = pair.indexOf('=');
				String k = e < 0 ? pair : pair.substring(0, e);
				String v = e < 0 ? "" : pair.substring(e + 1);
				try {
					r.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (IllegalArgumentException ex) {
					r.query.put(k, v);
				}
			}
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0) {
				r.headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
			}
		}
		r.host = r.headers.getOrDefault("host", "").replaceAll(":\\d+$", "").toLowerCase(Locale.US);
		if (r.path.equals("/ife-manager-frontend-settings-source")) {
			return r;
		}
		String len = r.headers.get("content-length");
		if (len != null) {
			r.body = readN(in, Integer.parseInt(len));
		} else if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int n;
			while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				b.write(readN(in, n));
				readLine(in);
			}
			readLine(in);
			r.body = b.toByteArray();
		}
		return r;
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int k = in.read(b, off, n - off);
			if (k < 0) {
				throw new EOFException();
			}
			off += k;
		}
		return b;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default: return "Internal Server Error";
		}
	}

	/** Routes by the first label of the host name: api (services, catalogue), portal (html, resources), media, video. */
	private Res route(Req r) throws IOException {
		String sub = r.host.contains(".") ? r.host.substring(0, r.host.indexOf('.')) : "api";
		switch (sub) {
			case "portal":
				return r.path.startsWith("/res/") ? resource(r.path.substring(5)) : file(new File(mData, "html"), r.path);
			case "media":
				return media(r.path);
			case "video":
				return file(new File(mData, "video"), r.path);
			default:
				return api(r);
		}
	}

	private Res api(Req r) throws IOException {
		String p = r.path;
		if (p.equals("/scm")) {
			return scm(r);
		}
		if (p.equals("/auth")) {
			return auth(r);
		}
		if (p.startsWith("/catalog/")) {
			String token = r.q("_au");
			if (token != null && !mTokens.containsKey(token)) {
				return text(401, "unknown token");
			}
			byte[] b = mCatalog.serve(p.substring(9), mSettings.get("CatalogInstance"));
			return b == null ? text(404, "not found: " + p) : new Res(200, "application/atom+xml; charset=utf-8", b);
		}
		String client = mTokens.get(String.valueOf(r.q("_au")));
		if (client == null) {
			return text(401, "unknown token");
		}
		switch (p) {
			case "/ife-manager-frontend-settings-settings":
				return settings(r);
			case "/ife-manager-frontend-settings-sink":
				mAcknowledgements.add(r.text());
				return json(reply(null, "CommandStatus", "Success"));
			case "/telemetry-sink":
				mTelemetry.add(r.text());
				return json(reply(null, "CommandStatus", "Success"));
			case "/search":
				mSearches.add(decode(r.q("_k")));
				return json(reply("Search", "Results", mCatalog.search(decode(r.q("_k")), instance(), r.q("_l")).toString(),
						"CommandStatus", "Success"));
			case "/parental":
				return json(parental(client, r));
			case "/news":
				return news(r);
			case "/shop":
				return json(mShop.handle(client, JSON.readTree(r.body)));
			case "/chat":
				return json(mChat.handle(client, JSON.readTree(r.body)));
			default:
				return text(404, "not found: " + p);
		}
	}

	String instance() {
		return mSettings.getOrDefault("CatalogInstance", "");
	}

	/** The search term may arrive URL-encoded more than once. */
	private static String decode(String s) {
		if (s == null) {
			return "";
		}
		for (int i = 0; i < 3 && s.contains("%"); i++) {
			try {
				s = URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				break;
			}
		}
		return s;
	}

	// ----------------------------------------------------------------- SCM and authentication

	/** Settings of the stand-in itself, never sent as global settings. */
	private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("PingInterval", "Domain", "DRMUserToken"));
	private static final Set<String> INFO_KEYS = new HashSet<>(Arrays.asList("ORIGIN", "DESTINATION", "PHASE-OF-FLIGHT"));

	/** The SCM template with its domain set to the one asked for, and global settings from the current state. */
	private Res scm(Req r) throws IOException {
		String domain = r.host.contains(".") ? r.host.substring(r.host.indexOf('.') + 1) : mSettings.getOrDefault("Domain", "localhost");
		StringBuilder host = new StringBuilder(), info = new StringBuilder(), flight = new StringBuilder();
		synchronized (mSettings) {
			for (Map.Entry<String, String> e : mSettings.entrySet()) {
				String k = e.getKey();
				if (k.equals("CurrentTheme") || INTERNAL.contains(k)) {
					continue;
				}
				StringBuilder sb = k.equals("HasEPD") ? flight : INFO_KEYS.contains(k) ? info : host;
				sb.append("<Setting key=\"").append(xml(k)).append("\" value=\"").append(xml(e.getValue())).append("\"/>");
			}
		}
		String global = "<Settings messagePath=\"Global/Host\">" + host + "</Settings><Settings messagePath=\"Global/Info\">" + info
				+ "</Settings><Settings messagePath=\"Global/FlightInfo\">" + flight + "</Settings>";
		String s = read("scm.xml").replace("${domain}", xml(domain)).replace("${global}", global)
				.replace("${token}", xml(mSettings.getOrDefault("DRMUserToken", "")))
				.replace("${parentalModule}", xml(mParentalModule)).replace("${paymentTimeout}", String.valueOf(mPaymentTimeout));
		return new Res(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** Gives a token to the client id of the request; a personalised request must name a known booking and seat. */
	private Res auth(Req r) throws IOException {
		String id = r.q("id");
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		ObjectNode epd = null;
		if (r.query.containsKey("is") || r.query.containsKey("seat")) {
			for (String line : read("passengers.txt").split("\n")) {
				String[] f = line.trim().split(";");
				if (f.length >= 4 && f[0].equalsIgnoreCase(r.q("is")) && f[1].equalsIgnoreCase(r.q("seat"))) {
					epd = JSON.createObjectNode();
					epd.put("Name", f[2]);
					epd.put("Surname", f[3]);
					epd.put("Seatnumber", f[1]);
					epd.put("RecordLocator", f[0]);
					epd.put("FQTV", f.length > 4 ? f[4] : "");
					epd.put("SSR", f.length > 5 ? f[5] : "");
				}
			}
			if (epd == null) {
				return json(reply("Server/Auth", "IsAuthenticated", false, "Message", "Unknown booking or seat", "ClientID", id));
			}
		}
		byte[] b = new byte[24];
		mRandom.nextBytes(b);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		mTokens.put(token, id);
		return json(epd == null
				? reply("Server/Auth", "IsAuthenticated", true, "Message", "Authenticated", "ClientID", id, "SecureToken", token)
				: reply("Server/Auth", "IsAuthenticated", true, "Message", "Authenticated", "ClientID", id, "SecureToken", token, "EPD", epd.toString()));
	}

	private Res settings(Req r) throws IOException {
		mSettingsRequests.add(r.text());
		JsonNode m = JSON.readTree(r.body);
		String path = m == null ? "" : m.path("MessagePath").asText();
		if (path.equals("Init/GetTheme")) {
			return json(reply(path, "Theme", mSettings.getOrDefault("CurrentTheme", ""), "CommandStatus", "Success"));
		}
		return json(reply(path, "CommandStatus", "Success"));
	}

	// ----------------------------------------------------------------- parental control

	private ObjectNode parental(String client, Req r) {
		String m = String.valueOf(r.q("_m"));
		String pin = r.q("pin");
		String[] cur = mParental.get(client);
		switch (m) {
			case "ParentalRestriction/StrongRestrictionExists":
				return cur == null ? reply(m, "Exists", "false", "clientID", client, "CommandStatus", "Success")
						: reply(m, "Exists", "true", "rateList", cur[1], "clientID", client, "CommandStatus", "Success");
			case "ParentalRestriction/Add":
				if (cur != null && cur[0] != null && !cur[0].equals(pin)) {
					return reply(m, "CommandStatus", "Failure", "Message", "Wrong PIN");
				}
				mParental.put(client, new String[]{pin, r.q("rateList")});
				return reply(m, "pin", pin == null ? "" : pin, "rateList", String.valueOf(r.q("rateList")), "clientID", client, "CommandStatus", "Success");
			case "ParentalRestriction/Remove":
				if (cur == null) {
					return reply(m, "CommandStatus", "Failure", "Message", "No restriction");
				}
				if (cur[0] != null && !cur[0].equals(pin)) {
					return reply(m, "CommandStatus", "Failure", "Message", "Wrong PIN");
				}
				mParental.remove(client);
				return reply(m, "clientID", client, "CommandStatus", "Success");
			default:
				return reply(m, "CommandStatus", "Failure", "Message", "Unknown method");
		}
	}

	// ----------------------------------------------------------------- news, resources, media

	/** _url is the feed or image URL with ':', '/', '*' and '?' replaced by '_', which names the file in data/news. */
	private Res news(Req r) throws IOException {
		File f = new File(new File(mData, "news"), String.valueOf(r.q("_url")).replace("..", ""));
		if (!f.isFile()) {
			return text(404, "no such feed");
		}
		boolean feed = "GetFeed".equals(r.q("_m"));
		return new Res(200, feed ? "application/atom+xml; charset=utf-8" : type(f.getName()), Files.readAllBytes(f.toPath()));
	}

	/** Language files from data/lang, theme ZIPs built at start from data/theme/<id>/ (any density gets the same ZIP). */
	private Res resource(String name) throws IOException {
		Matcher m = Pattern.compile("theme/([^/.]+)\\.[a-z]+\\.zip").matcher(name);
		if (m.matches()) {
			byte[] zip = mThemes.get(m.group(1));
			return zip == null ? text(404, "no theme " + m.group(1)) : new Res(200, "application/zip", zip);
		}
		return file(mData, name.startsWith("lang/") ? "/" + name : "/-");
	}

	/** Images, audio and attached files; eBook pages may carry a leading catalogue id folder. */
	private Res media(String path) throws IOException {
		File root = new File(mData, "media");
		Res res = file(root, path);
		if (res.status == 404 && path.indexOf('/', 1) > 0) {
			res = file(root, path.substring(path.indexOf('/', 1)));
		}
		return res;
	}

	private Res file(File root, String path) throws IOException {
		File f = new File(root, URLDecoder.decode(path, "UTF-8").replace("..", ""));
		if (!f.isFile()) {
			return text(404, "not found: " + path);
		}
		return new Res(200, type(f.getName()), Files.readAllBytes(f.toPath()));
	}

	private static String type(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg")) return "image/jpeg";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".pdf")) return "application/pdf";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		return "text/xml; charset=utf-8";
	}

	/** Zips each folder of data/theme, directory entries before their files. */
	private void zipThemes() throws IOException {
		File[] themes = new File(mData, "theme").listFiles(File::isDirectory);
		for (File dir : themes == null ? new File[0] : themes) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(b)) {
				List<Path> all = new ArrayList<>();
				try (java.util.stream.Stream<Path> walk = Files.walk(dir.toPath())) {
					walk.sorted().forEach(all::add);
				}
				for (Path p : all) {
					if (p.equals(dir.toPath())) {
						continue;
					}
					String name = dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
					boolean isDir = Files.isDirectory(p);
					zip.putNextEntry(new ZipEntry(isDir ? name + "/" : name));
					if (!isDir) {
						zip.write(Files.readAllBytes(p));
					}
					zip.closeEntry();
				}
			}
			mThemes.put(dir.getName(), b.toByteArray());
		}
	}

	// ----------------------------------------------------------------- push channel

	private final class PushChannel {
		final String client;
		final Socket socket;
		final OutputStream out;

		PushChannel(String client, Socket socket, OutputStream out) {
			this.client = client;
			this.socket = socket;
			this.out = out;
		}

		/** One HTTP chunk whose payload is the 4-byte little-endian length followed by the UTF-8 body. */
		synchronized boolean send(String body) {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			int n = b.length;
			try {
				out.write((Integer.toHexString(n + 4) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
				out.write(b);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** 401 for an unknown token; otherwise 200 with a chunked stream that starts with the current global settings. */
	private boolean openPushChannel(Req r, Socket s, OutputStream out) throws IOException {
		String client = mTokens.get(String.valueOf(r.q("_au")));
		if (client == null) {
			out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return false;
		}
		out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		PushChannel c = new PushChannel(client, s, out);
		mChannels.computeIfAbsent(client, k -> new CopyOnWriteArrayList<>()).add(c);
		List<Object> kv = new ArrayList<>();
		synchronized (mSettings) {
			for (Map.Entry<String, String> e : mSettings.entrySet()) {
				if (!INTERNAL.contains(e.getKey())) {
					kv.add(e.getKey());
					kv.add(e.getValue());
				}
			}
		}
		pushMessage(client, "Global/Host", kv.toArray(new String[0]));
		return true;
	}

	/** Sends to the channels of one client, or of all clients when client is null. */
	void send(String client, String body) {
		for (Map.Entry<String, List<PushChannel>> e : mChannels.entrySet()) {
			if (client == null || client.equals(e.getKey())) {
				e.getValue().removeIf(c -> !c.send(body));
			}
		}
	}

	// ----------------------------------------------------------------- helpers

	/** {"MessagePath":path,"Properties":[{"Key":k,"Value":v},...]}; values may be String, Number or Boolean. */
	static ObjectNode reply(String messagePath, Object... keyValues) {
		ObjectNode o = JSON.createObjectNode();
		if (messagePath != null) {
			o.put("MessagePath", messagePath);
		}
		o.set("Properties", properties(keyValues));
		return o;
	}

	static ArrayNode properties(Object... keyValues) {
		ArrayNode a = JSON.createArrayNode();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			ObjectNode p = a.addObject();
			p.put("Key", String.valueOf(keyValues[i]));
			Object v = keyValues[i + 1];
			if (v instanceof Boolean) {
				p.put("Value", (Boolean) v);
			} else if (v instanceof Integer) {
				p.put("Value", (Integer) v);
			} else if (v == null) {
				p.putNull("Value");
			} else {
				p.put("Value", v.toString());
			}
		}
		return a;
	}

	/** Properties of a request envelope as Key -> Value text (object values as JSON text). */
	static Map<String, String> props(JsonNode message) {
		Map<String, String> m = new LinkedHashMap<>();
		for (JsonNode p : message.path("Properties")) {
			JsonNode v = p.get("Value");
			m.put(p.path("Key").asText(), v == null || v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString());
		}
		return m;
	}

	private static Res json(ObjectNode o) {
		return new Res(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Res text(int status, String s) {
		return new Res(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static String timestamp() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {{
			setTimeZone(TimeZone.getTimeZone("UTC"));
		}}.format(new Date());
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8);
	}

	private Properties load(String name) throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(mData, name)), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Starts the portal from the command line: [dataDir] [port]. */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 80);
		Thread.currentThread().join();
	}
}
