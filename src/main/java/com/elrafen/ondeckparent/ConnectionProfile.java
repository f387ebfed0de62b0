/*
 * Builds the server URLs this client calls from the host and port of a TeamLocation. The
 * constructor fixes a REST port and a base path. getUri joins scheme, host, port, a path and a
 * query made from alternating name/value arguments, and getRESTUri does the same on the REST port.
 * The public getters only choose paths and parameters: sync, login, invoice, media and relay
 * endpoints sit under the base path through getUri, while most /rest/v1 reporting endpoints go
 * through getRESTUri with no base path. Instances keep no mutable state.
 */
package com.elrafen.ondeckparent;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.factory.Factory0;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.util.Function0;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionProfile {

    private static final Logger log = Logger.getLogger("ConnectionProfile");

    /**
     * The amount of the item
     */
    private static final String AMOUNT = "amount";
    /**
     * Used as a path segment in getAccountBillingMapFromTeamIdURI, not as a query parameter.
     */
    private static final String BILLING_MAP_URL_VERSION = "v2";
    /**
     * Index into the billing map bucket
     */
    private static final String BUCKET = "bucket";
    /**
     * An ID of an account associated with this transaction
     */
    private static final String BYACCOUNT = "byAccount";
    /**
     * ID of the category to apply a new invoice item to
     */
    private static final String CATEGORY_ID = "categoryID";
    /**
     * The payment description
     */
    private static final String DESC = "desc";
    /**
     * Requested dimensions of a media instance
     */
    private static final String HEIGHT = "h";
    /**
     * The change stamp to be considered
     */
    private static final String LAST_MODIFIED = "lastModified";
    /**
     * Which instance of the item is being requested
     */
    private static final String ORDINAL = "ordinal";
    /**
     * The payment type
     */
    private static final String PAYMENT_TYPE = "paymentType";
    /**
     * Indicates this is Android
     */
    private static final String PLATFORM = "platform";
    /**
     * The timestamp at which the transaction post (unix-style: milli since 1/1/1970)
     */
    private static final String POST_DATE = "postDate";
    /**
     * Query name for the password on every credentialed call; the value is URL-encoded like any
     * other value.
     */
    private static final String PSWD = "pswd";
    /**
     * The timestamp above which changes are to be considered (or instance is considered modified)
     */
    private static final String SINCE = "since";
    private static final String TAG = "ConnectionProfile";
    private static final String USER = "user";
    private static final String VERSION = "version";
    /**
     * Requested dimensions of a media instance
     */
    private static final String WIDTH = "w";
    public static final boolean isBeta = false;
    public static final boolean isInternalBuild = false;
    public static final Factory0<ConnectionProfile> profileFactory = new Factory0<ConnectionProfile>(Function0.functionReturningValue((ConnectionProfile)null));
    /**
     * Prefix for every getUri path; chosen once in the constructor and read through getBaseuri.
     */
    private final String baseURI;
    private final String host;
    // WebApp GSS/DB Port
    private final int port;
    // REST Port if different (8088)
    private final int RESTPort;

    public ConnectionProfile(TeamLocation loc) {
        host = loc.host();
        port = loc.port();
        // Port 8080 gets RESTPort 8088, and every other port reuses itself; for example, port 443
        // gives RESTPort 443, so REST and web calls share a port except on 8080.
        if (port == 8080) RESTPort = 8088;
        else RESTPort = port;

        // The hosts matched by isLive use the /AndroidSync base path, and any other host uses
        // /OndeckSync.
        if (isLive(loc))
            baseURI = "/AndroidSync";
        else
            baseURI = "/OndeckSync";
    }

    /**
     * The first host counts only on port 443, while the second host counts on any port.
     */
    private boolean isLive(TeamLocation loc) {
        boolean isLive = loc.host().equals("www.elrafen.com") && loc.port() == 443;
        boolean isLiveAu = loc.host().equals("au.elrafen.com");
        return isLive || isLiveAu;
    }

    public String getBaseuri() {
        return baseURI;
    }

    /**
     * nameValuePairs must alternate name and value and have even length, because an odd count
     * throws ArrayIndexOutOfBoundsException at i + 1. Values go through toString, so none may be
     * null, and only values are URL-encoded; names are used as given.
     */
    private URI getUri(String path, Object... nameValuePairs) {
        String qs = "?";
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            qs += nameValuePairs[i] + "=" + URLEncoder.encode(nameValuePairs[i + 1].toString()) + "&";
        }
        // With pairs ("a", 1, "b", "x y"), qs becomes "?a=1&b=x+y&" and then "?a=1&b=x+y". With no
        // pairs the lone "?" is cut, leaving no query, which lets callers put their own query in
        // path.
        qs = qs.substring(0, qs.length() - 1);// trim the last &
        String uri = (port != 8080 ? "https://" : "http://");
        uri += host + ":" + port + path + qs;
        URI answer = null;
        try {
            answer = new URI(uri);
        } catch (URISyntaxException e) {
            // the exception message holds the full URI, credentials included
            log.log(Level.SEVERE, "Unable to get URI: " + e.getReason());
        }

        // Null when the assembled string fails URI parsing; the failure is only logged.
        return answer;
    }

    private URI getRESTUri(String path, Object... nameValuePairs) {
        String qs = "?";
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            qs += nameValuePairs[i] + "=" + URLEncoder.encode(nameValuePairs[i + 1].toString()) + "&";
        }
        qs = qs.substring(0, qs.length() - 1);// trim the last &
        String uri = (port != 8080 ? "https://" : "http://");
        uri += host + ":" + RESTPort + path + qs;
        URI answer = null;
        try {
            answer = new URI(uri);
        } catch (URISyntaxException e) {
            // the exception message holds the full URI, credentials included
            log.log(Level.SEVERE, "Unable to get URI: " + e.getReason());
        }

        return answer;
    }

    /**
     * Ask the WebApp for if OK to login with the given credentials
     *
     * @param alias    the team (object-owner) to query the login against
     * @param username the web-app user name string
     * @param password the un-encrypted(!!!) password in plain text
     */
    public URI getLoginURI(String alias, String username, String password) {
        // Callers for which Dependencies.isParent yields true log in at /plogin, others at
        // /gsslogin; e.g. base /OndeckSync gives /OndeckSync/plogin?team=...&user=...&pswd=....
        return this.getUri(
            this.getBaseuri() + (Dependencies.isParent.make() ? "/plogin" : "/gsslogin"),
			"team", alias,
			USER, username,
			PSWD, password);
    }

    /**
     * Reads team, username and password from the remembered User and forwards them unchanged.
     */
    public URI getLoginURI(User rememberedUser) {
        return this.getLoginURI(
            rememberedUser.team.get(),
            rememberedUser.username.get(),
            rememberedUser.password.get());
    }

    /**
     * Get the local mirror database from the WebApp
     */
    public URI getInitialDBUri(String alias, String username, String password, int clientVersion) {
        // Both variants send team, user, pswd and version in that order, and only the parent
        // variant adds parent=1; clientVersion 12 is sent as version=12.
        if (Dependencies.isParent.make())
            return this.getUri(this.getBaseuri() + "/getaidb",
				"team", alias,
				USER, username,
				PSWD, password,
				VERSION, ((Integer) clientVersion).toString(),
				"parent", "1");
        else
            return this.getUri(this.getBaseuri() + "/getaidb",
				"team", alias,
				USER, username,
				PSWD, password,
				VERSION, ((Integer) clientVersion).toString());
    }

    /**
     * Ask the WebApp for changes since the last time we had all the changes
     */
    public URI getGranularSyncURI() {
        // No query pairs, so the lone "?" is trimmed and the result ends at /pgss or /ugss.
        if (Dependencies.isParent.make())
            return this.getUri(this.getBaseuri() + "/pgss");
        else
            return this.getUri(this.getBaseuri() + "/ugss");
    }

    /**
     * Get messaging groups table
     */
    public URI getMessagingURI() {
        // Fixed endpoint with no query string, like the sync and upload getters around it.
        return this.getUri(this.getBaseuri() + "/Messaging");
    }

    /**
     * Get messaging group members mapping table
     */
    public URI getMessagingEditURI() {
        return this.getUri(this.getBaseuri() + "/smsedit");
    }


    /**
     * Ask the WebApp to send the client's local changes
     */
    public URI getDBSendURI() {
        return this.getUri(this.getBaseuri() + "/upload");
    }

    /**
     * Register (or unregister) a Google Cloud Messaging push-receiving device with the WebApp
     *
     * @param unregister name of the command parameter, sent with the value 1
     */
    public URI getPushTokenURI(String newToken, int acctID, String unregister) {
        // Parameters go out in the order token, account_id, then the caller-named flag; acctID 42
        // is sent as account_id=42.
        return this.getUri(this.getBaseuri() + "/manageGCMToken", "token", newToken,
            "account_id", acctID,
            unregister, "1");
    }

    public URI getAccountSendPDFURI(String currentUsername, String currentPassword, long accountID) {
        // accountID is formatted into the path with Locale.US so its digits stay ASCII; e.g. 42
        // gives <base>/rest/invoice/v1/42/SendPDF.
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d/SendPDF", this.getBaseuri(), accountID), USER,
				currentUsername, PSWD, currentPassword);
    }

    public URI getAccountCurrentInvoiceURI(String currentUsername, String currentPassword, long accountID) {
        // Same path as getAccountSendPDFURI without the /SendPDF suffix.
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d", this.getBaseuri(), accountID),
            USER, currentUsername, PSWD, currentPassword);
    }

    public URI getInvoiceItemDeleteURI(String currentUsername, String currentPassword, long accountID, Date postDate, double amount, long category_id) {
        // amount goes through Double.toString and postDate is epoch milliseconds; e.g. 12.5 and a
        // date one second after the epoch give amount=12.5&postDate=1000.
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d/InvoiceItem", this.getBaseuri(), accountID),
            AMOUNT, amount,
			POST_DATE, postDate.getTime(),
			CATEGORY_ID, category_id,
			USER, currentUsername,
			PSWD, currentPassword);
    }

    public URI getInvoiceItemPostURI(String currentUsername, String currentPassword, long accountID, Date postDate, double amount, long category_id, long by_account_id, String note) {
        // Shares the path of getInvoiceItemDeleteURI and adds only byAccount and desc; desc is
        // URL-encoded, so spaces in note become "+", and a null note throws when toString is
        // called.
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d/InvoiceItem", this.getBaseuri(), accountID),
            AMOUNT, amount,
			POST_DATE, postDate.getTime(),
			CATEGORY_ID, category_id,
			BYACCOUNT, by_account_id,
			DESC, note,
			USER, currentUsername,
			PSWD, currentPassword);
    }

    /**
     * Payment counterpart of getInvoiceItemDeleteURI, with paymentType sent as its int value
     * instead of a category.
     */
    public URI getPaymentItemDeleteURI(String currentUsername, String currentPassword, long accountID, Date postDate, double amount, int paymentType) {
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d/Payment", this.getBaseuri(), accountID),
            AMOUNT, amount,
			POST_DATE, postDate.getTime(),
			PAYMENT_TYPE, paymentType,
			USER, currentUsername,
			PSWD, currentPassword);
    }

    /**
     * Adds byAccount, desc and bucket to the parameters of getPaymentItemDeleteURI; bucket is sent
     * as a plain int.
     */
    public URI getPaymentItemPostURI(String currentUsername, String currentPassword, long accountID, Date postDate, double amount, int paymentType, String note, int bucket, long by_account_id) {
        return this.getUri(String.format(Locale.US, "%s/rest/invoice/v1/%d/Payment", this.getBaseuri(), accountID),
            AMOUNT, amount,
			POST_DATE, postDate.getTime(),
			PAYMENT_TYPE, paymentType,
			BYACCOUNT, by_account_id,
			DESC, note,
			BUCKET, bucket,
			USER, currentUsername,
			PSWD, currentPassword);
    }

    /**
     * Get a single account's billing map using team id
     */
    public URI getAccountBillingMapFromTeamIdURI(long teamID, long accountID, String currentUsername, String currentPassword) {
        // The version constant and teamID form the path, e.g. team 7 gives
        // <base>/rest/balance/v2/7, and the account goes in the accountID query parameter instead.
        return this.getUri(String.format(Locale.US, "%s/rest/balance/%s/%d",
			this.getBaseuri(),
			BILLING_MAP_URL_VERSION,
			teamID),
			"accountID", accountID,
			USER, currentUsername,
			PSWD, currentPassword);
    }

    /**
     * Report the result of a sync to the WebApp
     */
    public URI getSyncReportingURI(int syncID, int attemptsRequired, boolean initial) {
        // initial is sent as 1 or 0, not true or false, and syncID and attemptsRequired go out as
        // decimal text.
        return this.getUri(this.getBaseuri() + "/report_sync_result", "syncid", syncID,
				"initial", initial ? "1" : "0",
				"attempts", attemptsRequired);
    }

    public URI getNewsPhotoURI(long photoId, int ordinal, int desiredimageWidth, int desiredImageHeight, long lastModifiedStamp) {
        // Parameter order is ordinal, w, h, since; e.g. photo 5 gives
        // <base>/rest/media/v1/NewsPhoto/5?ordinal=...&w=...&h=...&since=....
        return this.getUri(String.format(Locale.US, "%s/rest/media/v1/NewsPhoto/%d", this.getBaseuri(), photoId),
			ORDINAL, ordinal,
			WIDTH, desiredimageWidth,
			HEIGHT, desiredImageHeight,
			SINCE, lastModifiedStamp);
    }

    public URI getMemberPhotoURI(long memberId, int desiredimageWidth, int desiredImageHeight, long lastModifiedStamp) {
        // Same as getNewsPhotoURI without ordinal, keyed by member id in the path.
        return this.getUri(String.format(Locale.US, "%s/rest/media/v1/MemberPhoto/%d", this.getBaseuri(), memberId),
			WIDTH, desiredimageWidth,
			HEIGHT, desiredImageHeight,
			SINCE, lastModifiedStamp);
    }

    public URI getMeetURI(long teamId, long meetId, long lastModifiedStamp) {
        // The fixed values platform=Android and version=1 go with the stamp, which is sent as
        // lastModified rather than since.
        return this.getUri(String.format(Locale.US, "%s/rest/meet/v1/%d/%d", this.getBaseuri(), teamId, meetId),
			PLATFORM, "Android",
			VERSION, 1,
			LAST_MODIFIED, lastModifiedStamp);
    }

    public String getUriForSwimmerMeets(int TeamID, String IDCard) {
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/meets/swimmer/%d/%s", TeamID, IDCard)).toString();
    }

    public String getUriForMeetsSwum(int teamID) {
        // Like getUriForSwimmerMeets, but keyed only by team.
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/meets/swum/%d", teamID)).toString();
    }

    public String getUriForMeetsAttended(int teamID) {
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/meets/attended/%d", teamID)).toString();
    }

    public String getUriForSwimmerTimes(int teamID, String IDCard) {
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/times/swimmer/%d/%s", teamID, IDCard)).toString();
    }

    public String getUriForTeamBestTimes(int teamID, Course course, Stroke stroke, int distance) {
        // The query is written into the path because getRESTUri adds none when given no pairs;
        // course and stroke go out as their toCode and toTUCode integers.
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/times/team/bestTimes/%d?course=%d&stroke=%d&distance=%d",
			teamID, course.toCode(), stroke.toTUCode(), distance)).toString();
    }

    public String getUriForTeamBestTimes(int teamID, Course course, int distance) {
        // This overload has no stroke and calls bestRelayTimes instead of bestTimes.
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/times/team/bestRelayTimes/%d?course=%d&distance=%d",
			teamID, course.toCode(), distance)).toString();
    }

    public String getUrlForAutoRelayBuilder(long meetID, String stroke, long rosterId,
                                            long locationId, int legOrder,
                                            boolean committedTimesOnly, boolean sessionRestriction, boolean mixedGenderMMFF,
                                            String CSVListOfExclusions) {
        // Unlike the REST helpers, this path starts with the base path and goes through getUri.
        // Each optional filter appends "name=value&" only when set; e.g. meet 9 with rosterId 5
        // and committed times only ends in /autobuild/9/<stroke>?roster_id=5&committed_only=yes&.
        String urlstr = String.format(Locale.US, "%s/rest/v1/relay/autobuild/%d/%s?", getBaseuri(), meetID, stroke);

        // Zero or negative ids add no filter, and the same holds for legOrder below.
        if (rosterId > 0) {
            urlstr += String.format(Locale.US, "roster_id=%d&", rosterId);
        }

        if (locationId > 0) {
            urlstr += String.format(Locale.US, "location_id=%d&", locationId);
        }

        if (legOrder > 0) {
            urlstr += String.format(Locale.US, "leg_order=%d&", legOrder);
        }

        if (committedTimesOnly) {
            urlstr += "committed_only=yes&";
        }

        if (sessionRestriction) {
            urlstr += "session_only=yes&";
        }

        if (mixedGenderMMFF) {
            urlstr += "mixed_opt=10&";
        }

        if (CSVListOfExclusions != null && CSVListOfExclusions.length() > 0) {
            // Exclusions are appended last, with no trailing "&", as the text is given.
            urlstr += String.format("omit_members=%s", CSVListOfExclusions);
        }

        // getUri is called without pairs, so any trailing "?" or "&" built above stays in the URL.
        return this.getUri(urlstr).toString();
    }

    public String getUriForTimeStandards(int teamID) {
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/standards/list/%d", teamID)).toString();
    }

    public String getUriForTimeStandardDetails(long[] visibleStandardIDs) {
        // IDs are joined with commas, e.g. {3, 9} gives standards=3,9; the format has no Locale
        // but uses only %s.
        String standardSet = StringUtil.join(visibleStandardIDs, ",");
        return this.getRESTUri(String.format("/rest/v1/standards/detail?standards=%s", standardSet)).toString();
    }

    public String getUriForProofOfTime(long entryID) {
        // REST path keyed only by the entry id, with no base path and no query.
        return this.getRESTUri(String.format(Locale.US, "/rest/v1/entries/proof/%d", entryID)).toString();
    }
}
