package teamserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the team's web server (replacement, test class path): its store. One team's rows, loaded from the
 * data file (team-data.txt) and then changed by the app's uploads or by a test, each change stamped so that a sync
 * answers what changed since the stamp the app sends back. Rows use the sync's element and attribute names; types
 * that the sync doesn't carry (logins, invoice items, payments, time standards, past meets) live here as well.
 */
public final class Store {
	/** One stored row: a type (the sync's element name), a dbid, attributes, texts and child rows. */
	public static final class Row {
		public final String type;
		public int dbid;
		public Row parent;
		public final Map<String, String> attrs = new LinkedHashMap<>();
		/** Element texts: a news item's title and body, a job's jobname and jobnotes. */
		public final Map<String, String> texts = new LinkedHashMap<>();
		public final List<Row> children = new ArrayList<>();
		double stamp;
		Object origin;

		Row(String type, int dbid) {
			this.type = type;
			this.dbid = dbid;
		}

		/** The attribute's value, its name matched ignoring case, or null. */
		public String get(String key) {
			for (Map.Entry<String, String> e : attrs.entrySet())
				if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
			return null;
		}

		public int getInt(String key, int dflt) {
			String v = get(key);
			if (v == null || v.isEmpty()) return dflt;
			try {
				return (int) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		/** Sets an attribute, keeping the stored spelling of its name; true when the value changed. */
		boolean put(String key, String value) {
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key)) {
					if (value.equals(e.getValue())) return false;
					e.setValue(value);
					return true;
				}
			}
			attrs.put(key, value);
			return true;
		}

		public List<Row> children(String childType) {
			List<Row> rv = new ArrayList<>();
			for (Row c : children)
				if (c.type.equals(childType)) rv.add(c);
			return rv;
		}

		@Override
		public String toString() {
			return type + " " + dbid + " " + attrs + (texts.isEmpty() ? "" : " " + texts);
		}
	}

	/** A row deleted on the server side, told to the apps that synced before it went. */
	static final class Deletion {
		final String entity;
		final int dbid;
		final double stamp;
		final Object origin;

		Deletion(String entity, int dbid, double stamp, Object origin) {
			this.entity = entity;
			this.dbid = dbid;
			this.stamp = stamp;
			this.origin = origin;
		}
	}

	/** Texts that are elements, not attributes, in the sync. */
	private static final String[] TEXT_KEYS = {"news:title", "news:body", "job:jobname", "job:jobnotes"};

	final List<Row> rows = new ArrayList<>();
	private final Map<String, Map<Integer, Row>> index = new HashMap<>();
	final List<Deletion> deletions = new ArrayList<>();
	/** Uploaded pictures, keyed "MemberPhoto/dbid" or "NewsPhoto/dbid/ordinal", with their times in ms. */
	final Map<String, byte[]> media = new HashMap<>();
	final Map<String, Long> mediaTime = new HashMap<>();
	/** What the server was told or asked that leaves no row: sync reports, push tokens, PDFs, SMS codes, uploads. */
	private final List<String> events = new ArrayList<>();
	final long loadedAt = now();
	private double lastStamp;
	private int nextDbid = 1;
	private int nextSyncId = 1;
	Row team;

	/** Reads the data file; dates in it are written relative to today. */
	public static Store load(Path dataFile) throws IOException {
		Store s = new Store();
		s.lastStamp = s.loadedAt / 1000.0;
		Deque<Row> stack = new ArrayDeque<>();
		Deque<Integer> depths = new ArrayDeque<>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String body = line.strip();
			if (body.isEmpty() || body.startsWith("#")) continue;
			int depth = line.indexOf(body.charAt(0));
			while (!depths.isEmpty() && depths.peek() >= depth) {
				depths.pop();
				stack.pop();
			}
			List<String> tok = tokens(resolveDates(body));
			Row r = new Row(tok.get(0), Integer.parseInt(tok.get(1)));
			for (String t : tok.subList(2, tok.size())) {
				int eq = t.indexOf('=');
				String key = t.substring(0, eq), value = t.substring(eq + 1);
				if (isText(r.type, key)) r.texts.put(key, value.replace("\\n", "\n"));
				else r.attrs.put(key, value);
			}
			r.stamp = s.lastStamp;
			s.attach(r, stack.peek());
			if (r.type.equals("team")) s.team = r;
			s.nextDbid = Math.max(s.nextDbid, r.dbid + 1);
			stack.push(r);
			depths.push(depth);
		}
		s.nextDbid = Math.max(s.nextDbid, 100000);
		return s;
	}

	private static boolean isText(String type, String key) {
		for (String k : TEXT_KEYS)
			if (k.equals(type + ":" + key)) return true;
		return false;
	}

	/** Splits "type dbid key=value key="quoted value"". */
	private static List<String> tokens(String line) {
		List<String> rv = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') quoted = !quoted;
			else if (c == ' ' && !quoted) {
				if (cur.length() > 0) rv.add(cur.toString());
				cur.setLength(0);
			} else cur.append(c);
		}
		if (cur.length() > 0) rv.add(cur.toString());
		return rv;
	}

	private static final Pattern DATE = Pattern.compile("\\{([dt])([+-]\\d+)(?: (\\d\\d:\\d\\d))?\\}|\\{y\\}");

	/** {d+N}: the date N days from today; {t-N HH:MM}: that day at that time (quoted); {y}: this year. */
	static String resolveDates(String s) {
		Matcher m = DATE.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Calendar c = Calendar.getInstance();
			String v;
			if (m.group(1) == null) v = Integer.toString(c.get(Calendar.YEAR));
			else {
				c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(2).replace("+", "")));
				v = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
				if (m.group(1).equals("t")) v = '"' + v + " " + (m.group(3) == null ? "00:00" : m.group(3)) + ":00\"";
			}
			m.appendReplacement(sb, v);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void attach(Row r, Row parent) {
		r.parent = parent;
		if (parent == null) rows.add(r);
		else parent.children.add(r);
		if (r.dbid != 0) index.computeIfAbsent(r.type, k -> new HashMap<>()).put(r.dbid, r);
	}

	/**
	 * The real time in ms. Read through java.time, so that a Robolectric test that starts the server doesn't hand
	 * it its paused clock: the app compares these times with its files' times.
	 */
	static long now() {
		return Instant.now().toEpochMilli();
	}

	/** A new change stamp: seconds since 1970, to the millisecond, always above the last one. */
	private double nextStamp() {
		double s = Math.max(now(), Math.round(lastStamp * 1000) + 1) / 1000.0;
		lastStamp = s;
		return s;
	}

	synchronized double lastStamp() {
		return lastStamp;
	}

	synchronized int nextSyncId() {
		return nextSyncId++;
	}

	/** Marks a row changed (by an upload when origin is that upload, else by the server side). */
	synchronized void touch(Row r, Object origin) {
		r.stamp = nextStamp();
		r.origin = origin;
	}

	// ---- reading and changing the store (the server's own handlers, and tests changing data "on the server side")

	public synchronized Row find(String type, int dbid) {
		Map<Integer, Row> m = index.get(type);
		return m == null ? null : m.get(dbid);
	}

	/** Every row of a type, nested ones included, in data order. */
	public synchronized List<Row> all(String type) {
		List<Row> rv = new ArrayList<>();
		collect(rows, type, rv);
		return rv;
	}

	private static void collect(List<Row> in, String type, List<Row> out) {
		for (Row r : in) {
			if (r.type.equals(type)) out.add(r);
			collect(r.children, type, out);
		}
	}

	/** Changes attributes of a row, as an edit on the team's web site would: the next sync sends it. */
	public synchronized void set(String type, int dbid, String... keyValues) {
		Row r = find(type, dbid);
		if (r == null) throw new IllegalArgumentException("no " + type + " " + dbid);
		for (int i = 0; i < keyValues.length; i += 2) {
			if (isText(type, keyValues[i])) r.texts.put(keyValues[i], keyValues[i + 1]);
			else r.put(keyValues[i], keyValues[i + 1]);
		}
		touch(r, null);
	}

	/** Adds a row under a parent (null for a top-level row) and returns it with its new dbid. */
	public synchronized Row add(String type, Row parent, String... keyValues) {
		Row r = new Row(type, nextDbid++);
		for (int i = 0; i < keyValues.length; i += 2) {
			if (isText(type, keyValues[i])) r.texts.put(keyValues[i], keyValues[i + 1]);
			else r.attrs.put(keyValues[i], keyValues[i + 1]);
		}
		attach(r, parent);
		touch(r, null);
		return r;
	}

	/** Deletes a row with its children; apps learn of it at their next sync. */
	public synchronized void delete(String type, int dbid) {
		Row r = find(type, dbid);
		if (r != null) remove(r, null);
	}

	/** Removes a row, deleted by an upload when origin is that upload, else by the server side. */
	synchronized void remove(Row r, Object origin) {
		if (r.parent == null) rows.remove(r);
		else r.parent.children.remove(r);
		unindex(r);
		String entity = Types.deleteName(r.type);
		if (entity != null) deletions.add(new Deletion(entity, r.dbid, nextStamp(), origin));
	}

	private void unindex(Row r) {
		Map<Integer, Row> m = index.get(r.type);
		if (m != null && m.get(r.dbid) == r) m.remove(r.dbid);
		for (Row c : r.children) unindex(c);
	}

	synchronized int newDbid() {
		return nextDbid++;
	}

	/** A new row, not yet stamped: the caller sets its values and then touches it. */
	synchronized Row create(String type, Row parent, int dbid) {
		Row r = new Row(type, dbid);
		attach(r, parent);
		return r;
	}

	/** The login for a team alias, user name and password, or null. */
	public synchronized Row login(String alias, String user, String password) {
		if (team == null || alias == null || !alias.equalsIgnoreCase(team.get("alias"))) return null;
		return login(user, password);
	}

	/** The login for a user name and password (the invoice requests carry no team), or null. */
	public synchronized Row login(String user, String password) {
		for (Row l : all("login"))
			if (l.get("user").equalsIgnoreCase(user == null ? "" : user) && l.get("password").equals(password)) return l;
		return null;
	}

	/** The admin level of a login: its account's adminType. */
	public synchronized int adminLevel(Row login) {
		Row acct = find("account", login.getInt("account", 0));
		return acct == null ? 0 : acct.getInt("adminType", 0);
	}

	public synchronized void record(String event) {
		events.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + event);
	}

	/** What was recorded so far (sync reports, push tokens, PDF requests, SMS codes, uploaded files). */
	public synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	public synchronized void putMedia(String key, byte[] data) {
		if (data == null) {
			media.remove(key);
			mediaTime.remove(key);
		} else {
			media.put(key, data);
			mediaTime.put(key, now());
		}
	}
}
