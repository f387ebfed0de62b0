package teamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the team's web server (replacement, test class path). Serves, on 127.0.0.1, the requests of the
 * parent build as ConnectionProfile builds them for TeamLocation.Localhost: /OndeckSync/... on the sync port
 * (8080) and /rest/v1/... on the REST port (8088), every answer worked out from its Store.
 * Alone: java -cp target/test-classes:(test class path) teamserver.TeamServer [data file] [sync port] [REST port]
 */
public final class TeamServer {
	/** The data file, relative to the project's folder (where Maven runs). */
	public static final String DEFAULT_DATA = "stubs/server/team-data.txt";

	public final Store store;
	/** Where posted database files are kept (getDBSendURI). */
	public final Path uploadDir = Paths.get(System.getProperty("java.io.tmpdir"), "teamserver-uploads");
	private HttpServer sync, rest;

	public TeamServer(Store store) {
		this.store = store;
		routes();
	}

	/** Loads the data file and serves it on the two ports (0 picks free ones; see syncPort/restPort). */
	public static TeamServer start(int syncPort, int restPort) throws IOException {
		TeamServer s = new TeamServer(Store.load(Paths.get(DEFAULT_DATA)));
		s.listen(syncPort, restPort);
		return s;
	}

	public void listen(int syncPort, int restPort) throws IOException {
		sync = HttpServer.create(new InetSocketAddress("127.0.0.1", syncPort), 0);
		sync.createContext("/OndeckSync/", this::onSync);
		sync.start();
		rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
		rest.createContext("/rest/v1/", this::onRest);
		rest.start();
	}

	public int syncPort() {
		return sync.getAddress().getPort();
	}

	public int restPort() {
		return rest.getAddress().getPort();
	}

	public void stop() {
		sync.stop(0);
		rest.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TeamServer s = new TeamServer(Store.load(Paths.get(args.length > 0 ? args[0] : DEFAULT_DATA)));
		s.listen(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 8088);
		System.out.println("Team server for " + s.store.team.get("alias") + " on 127.0.0.1:" + s.syncPort()
			+ " (sync) and :" + s.restPort() + " (REST); uploads kept in " + s.uploadDir);
	}

	// ---- HTTP plumbing

	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Answer text(int status, String type, String body) {
		return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer status(int status) {
		return new Answer(status, "text/plain", new byte[0]);
	}

	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private interface Route {
		Answer answer(HttpExchange x, Matcher m, Map<String, String> q) throws Exception;
	}

	private final Map<Pattern, Route> syncRoutes = new java.util.LinkedHashMap<>();
	private final Map<Pattern, Route> restRoutes = new java.util.LinkedHashMap<>();

	private void routes() {
		on(syncRoutes, "/OndeckSync/plogin", this::login);
		on(syncRoutes, "/OndeckSync/getaidb", this::initialDb);
		on(syncRoutes, "/OndeckSync/pgss", this::granularSync);
		on(syncRoutes, "/OndeckSync/report_sync_result", (x, m, q) -> recorded("report_sync_result " + q));
		on(syncRoutes, "/OndeckSync/manageGCMToken", (x, m, q) -> recorded("manageGCMToken " + q));
		on(syncRoutes, "/OndeckSync/rest/media/v1/(MemberPhoto|NewsPhoto)/(\\d+)", this::photo);
		on(syncRoutes, "/OndeckSync/rest/invoice/v1/(\\d+)(/SendPDF)?", this::invoice);
		on(syncRoutes, "/OndeckSync/rest/meet/v1/(\\d+)/(\\d+)", this::pastMeet);
		on(syncRoutes, "/OndeckSync/smsedit", this::smsEdit);
		on(syncRoutes, "/OndeckSync/upload", this::upload);
		on(restRoutes, "/rest/v1/meets/(attended|swum)/(\\d+)", (x, m, q) -> json(m.group(2),
			() -> Answers.meets(store, m.group(1).equals("swum"), 0)));
		on(restRoutes, "/rest/v1/meets/swimmer/(\\d+)/([^/]+)", (x, m, q) -> swimmer(m, member ->
			Answers.meets(store, true, member.dbid)));
		on(restRoutes, "/rest/v1/times/swimmer/(\\d+)/([^/]+)", (x, m, q) -> swimmer(m, member ->
			Answers.swimmerTimes(store, member)));
		on(restRoutes, "/rest/v1/times/team/bestTimes/(\\d+)", (x, m, q) -> json(m.group(1), () -> Answers.bestTimes(
			store, Sync.intOf(q.get("course")), Sync.intOf(q.get("stroke")), Sync.intOf(q.get("distance")))));
		on(restRoutes, "/rest/v1/standards/list/(\\d+)", (x, m, q) -> json(m.group(1), () -> Answers.standards(store)));
		on(restRoutes, "/rest/v1/standards/detail", (x, m, q) -> {
			List<Integer> ids = new ArrayList<>();
			for (String id : q.getOrDefault("standards", "").split(","))
				if (!id.isEmpty()) ids.add(Sync.intOf(id));
			return text(200, "application/json", Answers.standardDetails(store, ids));
		});
		on(restRoutes, "/rest/v1/entries/proof/(\\d+)", (x, m, q) ->
			text(200, "application/json", Answers.proofOfTime(store, Sync.intOf(m.group(1)))));
	}

	private static void on(Map<Pattern, Route> routes, String path, Route r) {
		routes.put(Pattern.compile(path), r);
	}

	private void onSync(HttpExchange x) throws IOException {
		serve(x, syncRoutes);
	}

	private void onRest(HttpExchange x) throws IOException {
		serve(x, restRoutes);
	}

	private void serve(HttpExchange x, Map<Pattern, Route> routes) throws IOException {
		Answer a = status(404);
		try {
			for (Map.Entry<Pattern, Route> r : routes.entrySet()) {
				Matcher m = r.getKey().matcher(x.getRequestURI().getPath());
				if (m.matches()) {
					synchronized (store) {
						a = r.getValue().answer(x, m, query(x));
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			a = text(500, "text/plain", String.valueOf(e));
		}
		x.getResponseHeaders().set("Content-Type", a.type);
		x.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		if (a.body.length > 0)
			try (OutputStream out = x.getResponseBody()) {
				out.write(a.body);
			}
		x.close();
	}

	private Answer recorded(String event) {
		store.record(event);
		return status(200);
	}

	// ---- /OndeckSync

	/** getLoginURI: the login element the app's pattern reads; access is the account's admin level. A failed login carries a message, which the app shows. */
	private Answer login(HttpExchange x, Matcher m, Map<String, String> q) {
		Store.Row l = store.login(q.get("team"), q.get("user"), q.get("pswd"));
		String body = l == null ? "<response><login success=\"0\" access=\"0\" accountID=\"0\"/><message><![CDATA["
				+ "The user name or password is not right for team " + q.get("team") + ".]]></message></response>"
			: String.format("<response><login success=\"1\" access=\"%d\" accountID=\"%d\"/></response>",
				store.adminLevel(l), l.getInt("account", 0));
		return text(200, "text/xml", body);
	}

	/** getInitialDBUri: the starting database, a SQLite file with the team row. */
	private Answer initialDb(HttpExchange x, Matcher m, Map<String, String> q) throws Exception {
		if (store.login(q.get("team"), q.get("user"), q.get("pswd")) == null) return status(401);
		return new Answer(200, "application/octet-stream", Answers.initialDb(store));
	}

	/** getGranularSyncURI: the granular sync; the upload is the multipart's "sync" part. */
	private Answer granularSync(HttpExchange x, Matcher m, Map<String, String> q) throws Exception {
		byte[] xml = part(x, "sync");
		Sync s = new Sync(store);
		try { // the JDK's own parser: in a Robolectric test a service look-up may find android-all's
			SAXParserFactory.newDefaultInstance().newSAXParser().parse(new ByteArrayInputStream(xml), s);
		} catch (Sync.NotAuthorized e) {
			return status(401);
		}
		int syncId = store.nextSyncId();
		store.record("pgss syncid=" + syncId + " user=" + s.login.get("user") + " lastDownload=" + s.since);
		return text(200, "text/xml; charset=UTF-8", s.answer(syncId));
	}

	/** getNewsPhotoURI, getMemberPhotoURI: the stored picture (uploaded, or a plain one in the data's colour), or 800 when the app's is as new. */
	private Answer photo(HttpExchange x, Matcher m, Map<String, String> q) throws Exception {
		boolean member = m.group(1).equals("MemberPhoto");
		int dbid = Sync.intOf(m.group(2));
		String ordinal = q.getOrDefault("ordinal", "1");
		Store.Row owner = store.find(member ? "member" : "news", dbid);
		String key = member ? "MemberPhoto/" + dbid : "NewsPhoto/" + dbid + "/" + ordinal;
		String colour = owner == null ? null : owner.get(member ? "_photo" : "_photo" + ordinal);
		byte[] data = store.media.get(key);
		long modified = data != null ? store.mediaTime.get(key) : store.loadedAt;
		if (data == null && colour == null) return status(404);
		if (Long.parseLong(q.getOrDefault("since", "0")) >= modified) return status(800);
		if (data == null) {
			int w = Math.min(Math.max(Sync.intOf(q.get("w")), 16), 1024), h = Math.min(Math.max(Sync.intOf(q.get("h")), 16), 1024);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			g.setColor(new Color(Integer.parseInt(colour, 16)));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			data = out.toByteArray();
		}
		return new Answer(200, "image/jpeg", data);
	}

	/** getAccountCurrentInvoiceURI: the account's invoice (204 when it has no items or payments); getAccountSendPDFURI: the PDF request, recorded. */
	private Answer invoice(HttpExchange x, Matcher m, Map<String, String> q) {
		Store.Row l = store.login(q.get("user"), q.get("pswd"));
		int account = Sync.intOf(m.group(1));
		if (l == null || store.find("account", account) == null) return status(404);
		if (l.getInt("account", 0) != account && store.adminLevel(l) < 90) return status(403);
		if (m.group(2) != null) return recorded("SendPDF account=" + account + " by " + l.get("user"));
		String xml = Answers.invoice(store, account);
		return xml == null ? status(204) : text(200, "text/xml", xml);
	}

	/** getMeetURI: a past meet's results file, or 801 when the app's copy is as new as the results. */
	private Answer pastMeet(HttpExchange x, Matcher m, Map<String, String> q) throws Exception {
		Store.Row meet = store.find("pastmeet", Sync.intOf(m.group(2)));
		if (Sync.intOf(m.group(1)) != store.team.dbid || meet == null) return status(404);
		if (Long.parseLong(q.getOrDefault("lastModified", "0")) >= changed(meet)) return status(801);
		return new Answer(200, "application/octet-stream", Answers.meetDb(store, meet));
	}

	/** When a row or one of its children last changed, in ms. */
	private static long changed(Store.Row r) {
		long rv = (long) (r.stamp * 1000);
		for (Store.Row c : r.children) rv = Math.max(rv, changed(c));
		return rv;
	}

	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** getMessagingEditURI: the SMS number check: the code sent is recorded for the login's account. */
	private Answer smsEdit(HttpExchange x, Matcher m, Map<String, String> q) throws IOException {
		Map<String, String> a = new HashMap<>();
		Matcher am = ATTR.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		while (am.find()) a.put(am.group(1), am.group(2));
		Store.Row l = store.login(a.get("team"), a.get("user"), a.get("password"));
		if (l == null) return status(401);
		return recorded("smsedit account=" + l.get("account") + " code=" + a.get("code") + " sms=" + a.get("sms")
			+ " carrier=" + a.get("carrier"));
	}

	/** getDBSendURI: a posted database: each file of a multipart form (or the whole body) is kept in the upload folder. */
	private Answer upload(HttpExchange x, Matcher m, Map<String, String> q) throws IOException {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = x.getRequestBody().readAllBytes();
		Map<String, byte[]> parts = type.startsWith("multipart/") ? parts(type, body) : Map.of("body", body);
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, byte[]> p : parts.entrySet()) {
			if (p.getValue().length > 200) {
				Files.createDirectories(uploadDir);
				Path f = uploadDir.resolve(Store.now() + "-" + p.getKey().replaceAll("\\W", "_") + ".db");
				Files.write(f, p.getValue());
				fields.append(' ').append(p.getKey()).append("=file:").append(f);
			} else fields.append(' ').append(p.getKey()).append('=').append(new String(p.getValue(), StandardCharsets.UTF_8));
		}
		return recorded("upload" + fields);
	}

	/** A multipart form's part by name, or the whole body when the request is not multipart. */
	private static byte[] part(HttpExchange x, String name) throws IOException {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = x.getRequestBody().readAllBytes();
		return type.startsWith("multipart/") ? parts(type, body).getOrDefault(name, new byte[0]) : body;
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body by their names. */
	static Map<String, byte[]> parts(String contentType, byte[] body) {
		Map<String, byte[]> rv = new java.util.LinkedHashMap<>();
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		int at = all.indexOf(boundary);
		while (at >= 0) {
			int headEnd = all.indexOf("\r\n\r\n", at);
			int next = all.indexOf("\r\n" + boundary, headEnd + 4);
			if (headEnd < 0 || next < 0) break;
			Matcher n = NAME.matcher(all.substring(at, headEnd));
			if (n.find()) rv.put(n.group(1), all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			at = next + 2;
		}
		return rv;
	}

	// ---- /rest/v1

	private interface Json {
		String make();
	}

	private Answer json(String teamDbid, Json j) {
		if (Sync.intOf(teamDbid) != store.team.dbid) return status(404);
		return text(200, "application/json", j.make());
	}

	private interface ForMember {
		String make(Store.Row member);
	}

	/** Answers about one member of the team, found by IDCard. */
	private Answer swimmer(Matcher m, ForMember f) {
		for (Store.Row member : store.all("member"))
			if (m.group(2).equals(member.get("IDCard"))) return json(m.group(1), () -> f.make(member));
		return status(404);
	}
}
