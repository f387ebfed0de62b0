package teamserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the team's web server (replacement, test class path): the answers computed from the store other
 * than the sync. The starting database and a past meet's results as SQLite files, the account's invoice, and the
 * REST service's JSON (meets, times and best times from the members' swims, time standards, proof of time).
 */
final class Answers {
	private Answers() {
	}

	// ---- SQLite files

	private interface Filler {
		void fill(Connection c) throws Exception;
	}

	private static byte[] sqlite(Filler f) throws Exception {
		Path file = Files.createTempFile("teamserver", ".db");
		try {
			// the driver itself rather than DriverManager, which may hold one of another class loader in a test
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
				f.fill(c);
			}
			return Files.readAllBytes(file);
		} finally {
			Files.deleteIfExists(file);
		}
	}

	/** getInitialDBUri: the one-row team table; the app builds every other table and the sync fills them. */
	static byte[] initialDb(Store st) throws Exception {
		Store.Row t = st.team;
		return sqlite(c -> {
			try (Statement s = c.createStatement()) {
				s.execute("CREATE TABLE team(id INTEGER,dbid INTEGER,name TEXT,alias TEXT,clubCode TEXT,LSC TEXT,"
					+ "lastDownload DOUBLE,forceFullRefresh BOOLEAN,is2Bucket BOOLEAN)");
			}
			try (PreparedStatement p = c.prepareStatement("INSERT INTO team VALUES(1,?,?,?,?,?,0.0,0,?)")) {
				p.setInt(1, t.dbid);
				p.setString(2, t.get("name"));
				p.setString(3, t.get("alias"));
				p.setString(4, t.get("clubCode"));
				p.setString(5, t.get("LSC"));
				p.setInt(6, t.getInt("is2Bucket", 0));
				p.execute();
			}
		});
	}

	/** getMeetURI: a past meet's events, swimmers and results, as the omr_* tables the app's meet database reads. */
	static byte[] meetDb(Store st, Store.Row meet) throws Exception {
		return sqlite(c -> {
			try (Statement s = c.createStatement()) {
				s.execute("CREATE TABLE omr_indevent(id INTEGER,dbid INTEGER,meet_event_id INTEGER,gender INTEGER,"
					+ "distance INTEGER,age_hi INTEGER,age_low INTEGER,stroke INTEGER,date_swim TIMESTAMP)");
				s.execute("CREATE TABLE omr_swimmer(id INTEGER,dbid INTEGER,swimmer_name TEXT,gender INTEGER,"
					+ "org_swimmer_id TEXT,team_code TEXT,event_age INTEGER)");
				s.execute("CREATE TABLE omr_indresult(id INTEGER,dbid INTEGER,event_id INTEGER,swimmer_id INTEGER,"
					+ "points INTEGER,position INTEGER,best_time INTEGER,course INTEGER)");
			}
			PreparedStatement ev = c.prepareStatement("INSERT INTO omr_indevent VALUES(?,?,?,?,?,?,?,?,?)");
			PreparedStatement sw = c.prepareStatement("INSERT INTO omr_swimmer VALUES(?,?,?,?,?,?,?)");
			PreparedStatement re = c.prepareStatement("INSERT INTO omr_indresult VALUES(?,?,?,?,?,?,?,?)");
			List<String> swimmers = new ArrayList<>();
			int nev = 0, nres = 0;
			for (Store.Row e : meet.children("pevent")) {
				ev.setInt(1, ++nev);
				ev.setInt(2, e.dbid);
				ev.setInt(3, e.dbid);
				ev.setInt(4, gender(e.get("gender"), 3));
				ev.setInt(5, e.getInt("distance", 0));
				ev.setInt(6, e.getInt("ageHigh", 0));
				ev.setInt(7, e.getInt("ageLow", 0));
				ev.setInt(8, e.getInt("stroke", 1));
				ev.setString(9, meet.get("date") + " 09:00:00");
				ev.execute();
				for (Store.Row r : e.children("swim")) {
					Swimmer who = swimmer(st, r, e);
					int sid = swimmers.indexOf(who.id) + 1;
					if (sid == 0) {
						swimmers.add(who.id);
						sid = swimmers.size();
						sw.setInt(1, sid);
						sw.setInt(2, sid);
						sw.setString(3, who.name);
						sw.setInt(4, gender(who.gender, 3));
						sw.setString(5, who.id);
						sw.setString(6, who.team);
						sw.setInt(7, who.age);
						sw.execute();
					}
					re.setInt(1, ++nres);
					re.setInt(2, nres);
					re.setInt(3, nev);
					re.setInt(4, sid);
					re.setInt(5, r.getInt("points", 0) * 100); // hundredths of a point, as the app's PointsProperty reads them
					re.setInt(6, r.getInt("place", 0));
					re.setInt(7, r.getInt("time", 0));
					re.setInt(8, meet.getInt("course", 1));
					re.execute();
				}
			}
		});
	}

	private static final class Swimmer {
		String id, name, gender, team;
		int age;
	}

	/** Who swam: a member of the team (member=dbid), or a swimmer of another team written on the swim. */
	private static Swimmer swimmer(Store st, Store.Row swim, Store.Row event) {
		Swimmer s = new Swimmer();
		Store.Row m = st.find("member", swim.getInt("member", 0));
		if (m != null) {
			s.id = m.get("IDCard");
			s.name = m.get("lastName") + ", " + m.get("firstName");
			s.gender = m.get("gender");
			s.team = st.team.get("clubCode");
		} else {
			s.id = swim.get("id");
			s.name = swim.get("name");
			s.gender = event.get("gender");
			s.team = swim.get("team");
		}
		s.age = swim.getInt("age", event.getInt("ageHigh", 0));
		return s;
	}

	/** Gender as the app's codes: sysCode 1 male, 2 female, else mixed (mixed = 3 in SQLite, 4 in JSON). */
	static int gender(String g, int mixed) {
		char c = g == null || g.isEmpty() ? 'x' : Character.toLowerCase(g.charAt(0));
		return c == 'm' || c == 'b' || c == '1' ? 1 : c == 'f' || c == 'g' || c == '2' ? 2 : mixed;
	}

	// ---- invoice (getAccountCurrentInvoiceURI)

	/** The account's invoice for this month: its items and payments, with the totals of the months before. */
	static String invoice(Store st, int account) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
		String period = String.format("%04d-%02d", year, month);
		double prevInvoiced = 0, prevPaid = 0, prevPaid2 = 0, paid = 0, paid2 = 0;
		StringBuilder items = new StringBuilder();
		int n = 0;
		for (String type : new String[] {"invoiceitem", "paymentitem"}) {
			boolean payment = type.equals("paymentitem");
			for (Store.Row r : st.all(type)) {
				if (r.getInt("accountDBID", 0) != account) continue;
				n++;
				String date = r.get(payment ? "datePosted" : "dateCreated");
				double amount = Double.parseDouble(r.get("amount"));
				boolean second = payment && r.getInt("bucket", 0) == 2;
				if (date.substring(0, 7).compareTo(period) < 0) {
					if (!payment) prevInvoiced += amount;
					else if (second) prevPaid2 += amount;
					else prevPaid += amount;
				} else if (date.startsWith(period)) {
					if (second) paid2 += amount;
					else if (payment) paid += amount;
					items.append(payment ? "<PaymentItem" : "<InvoiceItem").append(" dbid=\"").append(r.dbid).append('"');
					for (String k : payment
						? new String[] {"accountDBID", "datePosted", "createdByDBID", "payNum", "payType", "amount", "bucket"}
						: new String[] {"accountDBID", "dateCreated", "createdByDBID", "categoryID", "amount", "desc"})
						if (r.get(k) != null) items.append(' ').append(k).append("=\"").append(Sync.escape(r.get(k))).append('"');
					items.append(" year=\"").append(year).append("\" month=\"").append(month).append("\"/>\n");
				}
			}
		}
		if (n == 0) return null;
		return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Invoice accountDBID=\"%d\" "
				+ "month=\"%d\" year=\"%d\" currentAmount=\"0.00\" prevInvoiced=\"%.2f\" prevPaid=\"%.2f\" "
				+ "prevPaid2=\"%.2f\" paidAmount=\"%.2f\" paidAmount2=\"%.2f\" dateGenerated=\"%s-01 00:00:00\">\n%s</Invoice>\n",
			account, month, year, prevInvoiced, prevPaid, prevPaid2, paid, paid2, period, items);
	}

	// ---- REST (the getUriFor... requests), from the swims of the past meets

	private static String str(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static String meetInfo(Store.Row m) {
		return "{\"id\":" + m.dbid + ",\"name\":" + str(m.get("name")) + ",\"date\":" + str(m.get("date")) + "}";
	}

	private static List<Store.Row> pastMeets(Store st) {
		List<Store.Row> rv = st.all("pastmeet");
		rv.sort(Comparator.comparing((Store.Row m) -> m.get("date")).reversed());
		return rv;
	}

	/** The team member's swims at a past meet (member dbid 0: any member's). */
	private static List<Store.Row> swims(Store.Row meet, int member) {
		List<Store.Row> rv = new ArrayList<>();
		for (Store.Row e : meet.children("pevent"))
			for (Store.Row s : e.children("swim"))
				if (s.getInt("member", 0) != 0 && (member == 0 || s.getInt("member", 0) == member)) rv.add(s);
		return rv;
	}

	/** getUriForMeetsAttended: every past meet the team went to; getUriForMeetsSwum: those a member swam at; getUriForSwimmerMeets: those this member swam at. */
	static String meets(Store st, boolean swumOnly, int member) {
		StringBuilder sb = new StringBuilder("[");
		for (Store.Row m : pastMeets(st)) {
			if ((swumOnly || member != 0) && swims(m, member).isEmpty()) continue;
			if (sb.length() > 1) sb.append(',');
			sb.append(meetInfo(m));
		}
		return sb.append(']').toString();
	}

	static String splash(Store.Row swim) {
		Store.Row e = swim.parent, m = e.parent;
		String splits = swim.get("splits") == null ? "" : swim.get("splits");
		return "{\"stroke\":" + e.getInt("stroke", 1) + ",\"course\":" + m.getInt("course", 1) + ",\"distance\":"
			+ e.getInt("distance", 0) + ",\"isLeadLeg\":false,\"meetID\":" + m.dbid + ",\"progression\":"
			+ swim.getInt("prog", 0) + ",\"swimDate\":" + str(m.get("date")) + ",\"time\":" + swim.getInt("time", 0)
			+ ",\"splits\":[" + splits + "]}";
	}

	/** getUriForSwimmerTimes: a member's swims. */
	static String swimmerTimes(Store st, Store.Row member) {
		StringBuilder sb = new StringBuilder();
		for (Store.Row m : pastMeets(st))
			for (Store.Row s : swims(m, member.dbid))
				sb.append(sb.length() == 0 ? "" : ",").append(splash(s));
		return "{\"organ_id\":1,\"org_swimmer_id\":" + str(member.get("IDCard")) + ",\"splashes\":[" + sb + "]}";
	}

	/** getUriForTeamBestTimes: each member's best swim in a course, stroke and distance, keyed by IDCard. */
	static String bestTimes(Store st, int course, int stroke, int distance) {
		StringBuilder sb = new StringBuilder("{");
		for (Store.Row member : st.all("member")) {
			Store.Row best = null;
			for (Store.Row m : pastMeets(st)) {
				if (m.getInt("course", 1) != course) continue;
				for (Store.Row s : swims(m, member.dbid))
					if (s.parent.getInt("stroke", 1) == stroke && s.parent.getInt("distance", 0) == distance
						&& (best == null || s.getInt("time", 0) < best.getInt("time", 0))) best = s;
			}
			if (best == null) continue;
			if (sb.length() > 1) sb.append(',');
			sb.append(str(member.get("IDCard"))).append(':').append(splash(best));
		}
		return sb.append('}').toString();
	}

	/** getUriForTimeStandards: the time standards. */
	static String standards(Store st) {
		StringBuilder sb = new StringBuilder("[");
		for (Store.Row s : st.all("standard")) {
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"name\":").append(str(s.get("name"))).append(",\"lsc\":").append(str(s.get("lsc")))
				.append(",\"id\":").append(s.dbid).append(",\"year\":").append(s.getInt("year", 0)).append('}');
		}
		return sb.append(']').toString();
	}

	/** getUriForTimeStandardDetails: the cuts of the standards asked for. */
	static String standardDetails(Store st, List<Integer> ids) {
		StringBuilder sb = new StringBuilder("[");
		for (Store.Row s : st.all("standard")) {
			if (!ids.contains(s.dbid)) continue;
			for (Store.Row c : s.children("cut")) {
				if (sb.length() > 1) sb.append(',');
				sb.append("{\"id\":").append(s.dbid);
				for (String k : new String[] {"time", "distance", "course", "stroke", "ageHigh", "ageLow"})
					sb.append(",\"").append(k).append("\":").append(c.getInt(k, 0));
				sb.append(",\"gender\":").append(gender(c.get("gender"), 4)).append(",\"designator\":")
					.append(str(c.get("designator"))).append('}');
			}
		}
		return sb.append(']').toString();
	}

	/** getUriForProofOfTime: the meet where an individual entry's time was swum (empty meetName when none is found). */
	static String proofOfTime(Store st, int entryDbid) {
		Store.Row entry = st.find("individualentry", entryDbid);
		if (entry != null) {
			Store.Row event = entry.parent;
			for (Store.Row m : pastMeets(st)) {
				if (m.getInt("course", 1) != entry.getInt("entryCourse", 1)) continue;
				for (Store.Row s : swims(m, entry.getInt("swimmerID", 0)))
					if (s.parent.getInt("stroke", 1) == event.getInt("stroke", 1)
						&& s.parent.getInt("distance", 0) == event.getInt("distance", 0)
						&& s.getInt("time", 0) == entry.getInt("entryTime", -1))
						return "{\"meetName\":" + str(m.get("name")) + ",\"meetDate\":" + str(m.get("date")) + "}";
			}
		}
		return "{\"meetName\":\"\",\"meetDate\":\"\"}";
	}
}
