package teamserver;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the team's web server (replacement, test class path): the sync's row types. For each element name
 * of the download, the app's class name (what RESYNC and remap name) and the name its delete element takes.
 */
final class Types {
	private Types() {
	}

	/** Top-level elements of a download, in an order where every reference points at an earlier row. */
	static final List<String> SYNC_ORDER = Arrays.asList("smscarrier", "roster", "location", "billinggroup",
		"subbillinggroup", "chargecategory", "cannedmessage", "account", "swimmeridentity", "touchpadteam", "meet",
		"workout", "news", "occasion", "individualresult", "relayresult", "touchpadmeet", "touchpadindevent",
		"touchpadrelayevent", "touchpadindentry", "touchpadrelayentry", "touchpadindresult", "touchpadrelayresult",
		"touchpadcheckin", "touchpadcheckinofficial");

	/** element, class name, delete name when it differs. */
	private static final String[][] NAMES = {
		{"smscarrier", "SMSCarrier"}, {"roster", "Roster"}, {"location", "Location"},
		{"billinggroup", "BillingGroup"}, {"subbillinggroup", "SubBillingGroup"},
		{"chargecategory", "ChargeCategory"}, {"cannedmessage", "CannedMessage"}, {"account", "Account"},
		{"member", "Member"}, {"swimmeridentity", "SwimmerIdentity"}, {"touchpadteam", "TouchpadTeam"},
		{"meet", "Meet"}, {"event", "Event"}, {"individualentry", "EventEntry", "IndividualEntry"},
		{"relayentry", "EventEntry", "RelayEntry"}, {"workout", "Workout"}, {"tally", "Tally"}, {"news", "News"},
		{"occasion", "Occasion"}, {"job", "Job"}, {"jobtimeperiod", "JobTimePeriod"}, {"jobsignup", "JobSignup"},
		{"individualresult", "UnofficialResult"}, {"relayresult", "UnofficialResult"},
		{"touchpadmeet", "TouchpadMeet"}, {"touchpadmeetteamswimmer", "TouchpadMeetTeamSwimmer"},
		{"touchpadindevent", "TouchpadEvent", "TouchpadIndEvent"},
		{"touchpadrelayevent", "TouchpadEvent", "TouchpadRelayEvent"},
		{"touchpadindentry", "TouchpadEntry", "TouchpadIndEntry"},
		{"touchpadrelayentry", "TouchpadEntry", "TouchpadRelayEntry"},
		{"touchpadindresult", "TouchpadResult"}, {"touchpadrelayresult", "TouchpadResult"},
		{"touchpadcheckin", "TouchpadCheckin"}, {"touchpadcheckinpresent", "TouchpadCheckinPresent"},
		{"touchpadcheckinofficial", "TouchpadCheckinOfficial"}, {"invoiceitem", "InvoiceItem"},
		{"paymentitem", "PaymentItem"}};

	/** Remaps name these by their element; every other type by its class name. */
	private static final List<String> REMAP_BY_ELEMENT = Arrays.asList("individualentry", "relayentry",
		"individualresult", "relayresult", "workout", "tally", "job", "jobsignup", "jobtimeperiod");

	private static String[] names(String type) {
		for (String[] n : NAMES)
			if (n[0].equals(type)) return n;
		return null;
	}

	static String className(String type) {
		String[] n = names(type);
		return n == null ? null : n[1];
	}

	static String deleteName(String type) {
		String[] n = names(type);
		return n == null ? null : n[n.length - 1];
	}

	static String remapName(String type) {
		return REMAP_BY_ELEMENT.contains(type) ? type : className(type);
	}

	/** The element that a class name of the upload (its tag) stands for, or null. */
	static String elementOf(String uploadTag) {
		String t = uploadTag.toLowerCase();
		return names(t) == null ? null : t;
	}

	/** Rows without a dbid of their own: the sync always sends them, all of them, with their parent. */
	static boolean travelsWithParent(String type) {
		return type.equals("relayteammember") || type.equals("touchpadrelayswimmer");
	}

	/** Types that are sync rows (the team root and the server-only types are not). */
	static boolean synced(String type) {
		return names(type) != null && !type.equals("invoiceitem") && !type.equals("paymentitem")
			|| travelsWithParent(type);
	}
}
