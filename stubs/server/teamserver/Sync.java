package teamserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the team's web server (replacement, test class path): one granular sync (/pgss). Reads the app's
 * upload (root Team with alias, email and password; changed rows by dbid, new rows by tmpid, deletes, RESYNC
 * requests, pictures), applies it to the store, then writes the download the app's TeamParser reads: remaps of the
 * new rows, every row changed since the upload's lastDownload stamp (or asked for again), deletes, the new stamp.
 */
final class Sync extends DefaultHandler {
	/** Thrown by the parse when the Team root's credentials don't match a login. */
	static final class NotAuthorized extends SAXException {
		NotAuthorized() {
			super("not authorized");
		}
	}

	/** Upload attributes that only place a row or name it, never stored as the row's values. */
	private static final List<String> PLACING = Arrays.asList("dbid", "tmpid", "op", "reject", "id", "meetid", "event",
		"job_id", "jobtimeperiod_id", "occasion_id", "workoutid", "isrelay");
	/** Uploaded rows that belong inside another row. */
	private static final List<String> NESTED = Arrays.asList("member", "tally", "job", "jobtimeperiod", "jobsignup",
		"touchpadcheckinpresent", "individualentry", "relayentry");

	private final Store st;
	private final Object origin = new Object();
	Store.Row login;
	double since;
	private final List<String[]> remaps = new ArrayList<>();
	/** RESYNC requests: class name and dbid (0 for the whole table). */
	private final List<Object[]> resyncs = new ArrayList<>();
	/** The row each open element works on (null where none). */
	private final List<Store.Row> ctx = new ArrayList<>();
	private StringBuilder text;
	private String textTag;
	private Map<String, String> textAttrs;
	private Store.Row relayCleared;

	Sync(Store st) {
		this.st = st;
	}

	private Store.Row top() {
		return ctx.isEmpty() ? null : ctx.get(ctx.size() - 1);
	}

	/** The element's attributes, their names kept as sent and looked up ignoring case. */
	private static Map<String, String> map(Attributes a) {
		Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.getQName(i), a.getValue(i));
		return m;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String tag = qName.toLowerCase(Locale.ROOT);
		Map<String, String> a = map(attributes);
		Store.Row top = top();
		Store.Row next = null;
		switch (tag) {
		case "team":
			login = st.login(a.get("alias"), a.get("email"), a.get("password"));
			if (login == null) throw new NotAuthorized();
			since = Double.parseDouble(a.getOrDefault("lastdownload", "0").replace(',', '.'));
			break;
		case "resync":
			resyncs.add(new Object[] {a.get("name"), intOf(a.get("dbid"))});
			break;
		case "title": case "body": case "jobname": case "jobnotes":
		case "memberphoto": case "newspicture": case "newsvoicenote": case "resultvoicenote":
			text = new StringBuilder();
			textTag = tag;
			textAttrs = a;
			next = top;
			break;
		case "newspictures":
			next = top;
			break;
		case "relayteammember":
			if (top != null && top.type.equals("relayentry")) {
				if (relayCleared != top) top.children.removeIf(c -> c.type.equals("relayteammember"));
				relayCleared = top;
				Store.Row m = st.create("relayteammember", top, 0);
				m.put("ordinal", a.getOrDefault("ordinal", "0"));
				m.put("swimmerID", a.getOrDefault("swimmerid", "0"));
				st.touch(top, origin);
			}
			break;
		default:
			String type = Types.elementOf(tag);
			if (type != null) next = apply(type, a, top);
		}
		ctx.add(next);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = qName.toLowerCase(Locale.ROOT);
		ctx.remove(ctx.size() - 1);
		if (text == null || !tag.equals(textTag)) return;
		Store.Row row = top();
		String b64 = text.toString().trim();
		text = null;
		if (row == null) return;
		byte[] data = b64.isEmpty() ? null : Base64.getMimeDecoder().decode(b64);
		boolean delete = "delete".equals(textAttrs.get("op"));
		switch (tag) {
		case "memberphoto":
			if (data != null || delete) {
				st.putMedia("MemberPhoto/" + row.dbid, delete ? null : data);
				row.put("photoState", delete ? "0" : "2");
				st.touch(row, origin);
			}
			break;
		case "newspicture":
			int ordinal = Math.max(1, intOf(textAttrs.get("ordinal")));
			if (data != null || delete) {
				st.putMedia("NewsPhoto/" + row.dbid + "/" + ordinal, delete ? null : data);
				row.put("photoState" + ordinal, delete ? "0" : "1");
				st.touch(row, origin);
			}
			break;
		case "title": case "body": case "jobname": case "jobnotes":
			String value = data == null ? "" : new String(data, StandardCharsets.UTF_8);
			if (!value.equals(row.texts.put(tag, value))) st.touch(row, origin);
			break;
		default: // voice notes: kept by no answer of the parent build
		}
	}

	/** Applies one uploaded row: a delete, an update by dbid, or a new row by tmpid. */
	private Store.Row apply(String type, Map<String, String> a, Store.Row top) {
		int dbid = intOf(a.get("dbid"));
		int tmpid = intOf(a.get("tmpid"));
		Store.Row r = dbid != 0 ? st.find(type, dbid) : null;
		if ("delete".equals(a.get("op")) || "1".equals(a.get("reject"))) {
			if (r != null) st.remove(r, origin);
			return null;
		}
		if (r == null) {
			if (tmpid == 0) {
				st.record("pgss: no " + type + " " + dbid + ", change dropped");
				return null;
			}
			Store.Row parent = parentFor(type, a, top);
			if (NESTED.contains(type) && parent == null) {
				st.record("pgss: new " + type + " " + tmpid + " has no parent, dropped");
				return null;
			}
			r = st.create(type, parent, st.newDbid());
			remaps.add(new String[] {Types.remapName(type), Integer.toString(tmpid), Integer.toString(r.dbid)});
		}
		boolean changed = r.stamp == 0;
		for (Map.Entry<String, String> e : a.entrySet()) {
			String k = e.getKey();
			if (PLACING.contains(k.toLowerCase(Locale.ROOT))) continue;
			if (k.equalsIgnoreCase("teamName") && type.equals("relayentry")) k = "name";
			changed |= r.put(k, e.getValue());
		}
		if (changed) st.touch(r, origin);
		return r;
	}

	private Store.Row parentFor(String type, Map<String, String> a, Store.Row top) {
		String want;
		switch (type) {
		case "member": want = "account"; break;
		case "tally": want = "workout"; break;
		case "job": want = "occasion"; break;
		case "jobtimeperiod": want = "job"; break;
		case "jobsignup": want = "jobtimeperiod"; break;
		case "touchpadcheckinpresent":
			if (top != null && top.type.equals("touchpadcheckin")) return top;
			// sent on its own (a present changed, its check-in not): the check-in of its entry's meet, day and session
			Store.Row entry = st.find("touchpadindentry", intOf(a.get("entryDBID")));
			Store.Row event = entry == null ? null : st.find("touchpadindevent", entry.getInt("eventID", 0));
			if (event != null)
				for (Store.Row c : st.all("touchpadcheckin"))
					if (c.getInt("meetID", 0) == event.getInt("meetID", -1) && c.getInt("day", 0) == event.getInt("day", -1)
						&& c.getInt("session", 0) == event.getInt("session", -1)) return c;
			return null;
		case "individualentry": case "relayentry":
			Store.Row meet = st.find("meet", intOf(a.get("meetid")));
			if (meet != null)
				for (Store.Row ev : meet.children("event"))
					if (String.valueOf(ev.get("eventSub")).equals(a.get("event"))) return ev;
			return null;
		default: return null;
		}
		if (top != null && top.type.equals(want)) return top;
		String id = type.equals("jobtimeperiod") ? a.get("job_id") : type.equals("jobsignup") ? a.get("jobtimeperiod_id") : null;
		return id == null ? null : st.find(want, intOf(id));
	}

	static int intOf(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- the download

	private boolean asked(Store.Row r) {
		for (Object[] rs : resyncs) {
			String name = String.valueOf(rs[0]);
			if (name.equalsIgnoreCase("Team")) return true;
			if (name.equalsIgnoreCase(Types.className(r.type)) && ((int) rs[1] <= 0 || (int) rs[1] == r.dbid)) return true;
		}
		return false;
	}

	private boolean wanted(Store.Row r) {
		return since <= 0 || r.stamp > since && r.origin != origin || asked(r);
	}

	private boolean sends(Store.Row r) {
		if (!Types.synced(r.type) || Types.travelsWithParent(r.type)) return false;
		if (wanted(r)) return true;
		for (Store.Row c : r.children)
			if (sends(c)) return true;
		return false;
	}

	/** The download for this upload, with the syncid the app reports back. */
	String answer(int syncId) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<team dbid=\"");
		attrs(out.append(st.team.dbid).append('"'), st.team);
		out.append(String.format(Locale.ROOT, " lastDownload=\"%.3f\" syncid=\"%d\">\n", st.lastStamp(), syncId));
		for (String[] m : remaps)
			out.append(String.format("\t<remap entity=\"%s\" tmpid=\"%s\" dbid=\"%s\"/>\n", m[0], m[1], m[2]));
		for (String type : Types.SYNC_ORDER)
			for (Store.Row r : st.rows)
				if (r.type.equals(type) && sends(r)) write(out, r, "\t");
		if (since > 0)
			for (Store.Deletion d : st.deletions)
				if (d.stamp > since && d.origin != origin)
					out.append(String.format("\t<delete entity=\"%s\" dbid=\"%d\"/>\n", d.entity, d.dbid));
		return out.append("</team>\n").toString();
	}

	private void write(StringBuilder out, Store.Row r, String indent) {
		out.append(indent).append('<').append(r.type);
		if (!Types.travelsWithParent(r.type)) out.append(" dbid=\"").append(r.dbid).append('"');
		attrs(out, r);
		StringBuilder inner = new StringBuilder();
		for (Map.Entry<String, String> t : r.texts.entrySet()) {
			if (t.getValue() == null || t.getValue().isEmpty()) continue;
			String v = r.type.equals("job")
				? Base64.getEncoder().encodeToString(t.getValue().getBytes(StandardCharsets.UTF_8))
				: t.getValue().replace("]]>", "]]]]><![CDATA[>");
			inner.append(indent).append('\t').append('<').append(t.getKey()).append("><![CDATA[").append(v)
				.append("]]></").append(t.getKey()).append(">\n");
		}
		for (Store.Row c : r.children)
			if (Types.travelsWithParent(c.type) || sends(c)) write(inner, c, indent + "\t");
		if (inner.length() == 0) out.append("/>\n");
		else out.append(">\n").append(inner).append(indent).append("</").append(r.type).append(">\n");
	}

	/** The row's attributes; names starting with _ are the server's own and not sent. */
	private static void attrs(StringBuilder out, Store.Row r) {
		for (Map.Entry<String, String> e : r.attrs.entrySet())
			if (!e.getKey().startsWith("_"))
				out.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replace("\n", "&#10;");
	}
}
