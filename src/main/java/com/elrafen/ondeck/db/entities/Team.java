package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DoubleColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.prefs.UsageStatistic;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * An MRO that describes a team.
 * <p>Team must be a managed remote object, because objects are streamed from various pieces of data off of it (the
 * team's "children").
 * <p>When it comes time to mirror back to the server, all data that has changed since your last mirror will be streamed.
 */
public class Team extends ManagedRemoteObject<Team> {
    /**
     * Shared by every Team instance; setSyncParameters and setAdminType both overwrite it, so the
     * last caller wins.
     */
    private static AdminType admin;

    public static final StringColumnSpec<Team> NAME =
            new StringColumnSpec<Team>("name");
    public static final StringColumnSpec<Team> ALIAS = new StringColumnSpec<Team>("alias",
            null, NotNullValidator.validator);
    public static final StringColumnSpec<Team> CLUB_CODE =
            new StringColumnSpec<Team>("clubCode");
    public static final StringColumnSpec<Team> LSC =
            new StringColumnSpec<Team>("LSC");
    public static final DoubleColumnSpec<Team> LAST_DOWNLOAD = new DoubleColumnSpec<Team>("lastDownload",
            0.0, null);
    public static final BooleanColumnSpec<Team> FORCE_FULL_REFRESH = new BooleanColumnSpec<Team>("forceFullRefresh", false);
    public static final BooleanColumnSpec<Team> IS2BUCKET = new BooleanColumnSpec<Team>("is2Bucket", false);

    /**
     * Column order must stay in step with the property order returned by getProperties, since both
     * list the same seven fields after the inherited ones.
     */
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,
            NAME, ALIAS, CLUB_CODE, LSC, LAST_DOWNLOAD, FORCE_FULL_REFRESH, IS2BUCKET);
    public static final String[] columnNames = initializeColumnNames(columns);

    public final TrimmedStringProperty<Team> name =
            new TrimmedStringProperty<Team>(this, NAME);
    public final TrimmedStringProperty<Team> alias =
            new TrimmedStringProperty<Team>(this, ALIAS);
    public final StringProperty<Team> clubCode =
            new StringProperty<Team>(this, CLUB_CODE);
    public final StringProperty<Team> lsc =
            new StringProperty<Team>(this, LSC);
    public final DoubleProperty<Team> lastDownload = new DoubleProperty<Team>(this, LAST_DOWNLOAD);
    public final BooleanProperty<Team> forceFullRefresh = new BooleanProperty<Team>(this, FORCE_FULL_REFRESH);
    public final BooleanProperty<Team> is2Bucket = new BooleanProperty<Team>(this, IS2BUCKET);

    /**
     * Leaves dbid unset; only used to build query templates, as in makeTemplate and getRootTeam.
     */
    protected Team() {
        super();
    } //Just for making template

    public Team(int dbid) {
        super();
        this.dbid.set(dbid);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getTableName() {
        return "team";
    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    @Override
    public Team makeTemplate() {
        return new Team();
    }

    /**
     * root team never has any children
     */
    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
        // Returns null rather than an empty list, so callers of getXMLChildren on a team must
        // check for null.
        return null;
    }

    /**
     * Attributes of the team start tag: sync parameters, credentials and download state.
     */
    @Override
    public String getXMLAttributes(POM em) {
        StringBuilder rv = new StringBuilder();
        // Credentials and sync state are only as current as the last setSyncParameters call;
        // before it, email and password go out as empty strings and dbVersion as 0.
        rv.append(String.format(" dbVersion=\"%d\"", dbVersion));
        rv.append(String.format(" alias=\"%s\"", XMLUtil.escapeXml(alias.get())));
        rv.append(String.format(" email=\"%s\"", XMLUtil.escapeXml(username)));
        rv.append(String.format(" password=\"%s\"", XMLUtil.escapeXml(password)));
        rv.append(" platform=\"2\"");
        // %f writes six decimal places, for example 12.5 becomes "12.500000", and always uses a
        // period as the decimal separator.
        rv.append(String.format(Locale.US, " lastDownload=\"%f\"", lastDownload.get()));
        // %B prints the boolean in upper case, so the attribute reads "TRUE" or "FALSE".
        rv.append(String.format(" is2Bucket=\"%B\"", is2Bucket.get()));
        // The attribute is left out entirely when allMedia is false rather than written as "no".
        if (allMedia) {
            rv.append(" allMedia=\"yes\"");
        }
        return rv.toString();
    }

    @Override
    /**
     * No data cached by team currently.
     */
    public void clearCachedData() {
    }

    private int dbVersion;
    /**
     * Sets the various fields streamed to the remote server.
     * @param dbVersion Used by sync engine
     * @param username Your login username
     * @param password Your login password
     * @param allMedia Set this to true to resend even already-sent media files.
     * @param admin Admin type to store
     */
    public void setSyncParameters(int dbVersion, String username, String password, boolean allMedia, AdminType admin) {
        this.dbVersion = dbVersion;
        this.username = username;
        this.password = password;
        this.allMedia = allMedia;
        Team.admin = admin;
    }

    private String username = "";
    private String password = "";
    private boolean allMedia = false;

    /**
     * May stay null; stream only writes statistics when a list has been set.
     */
    private ArrayList<UsageStatistic> stats;

    /**
     *
     * @param stats Usage statistics streamed along with the changed data. See
     * {@link UsageStatistic} for what it contains.
     */
    public void setUsageStats(ArrayList<UsageStatistic> stats) {
        this.stats = stats;
    }

    /**
     * @param pom A reference to the POM
     * @return Are there any items in the ROM that have changed locally?
     */
    public boolean hasModifiedItems(POM pom) {
        // A limit of 1 lets the count stop at the first changed item instead of scanning every
        // table.
        return modifiedCount(pom, 1) > 0;
    }

    /**
     *
     * @param pom A reference to the POM
     * @return The number of items changed locally in the database
     */
    public int modifiedCount(POM pom) {
        // Large limit so the count effectively runs to the true total.
        return modifiedCount(pom, 9999999);
    }

    /**
     * Counts locally changed items, stopping once the count reaches limit
     *
     * @param pom A reference to the POM
     * @param limit Threshold where any value above that is "good enough" and the true value isn't necessary
     * @return The number of items changed locally in the database, counted until limit is reached
     */
    private int modifiedCount(POM pom, int limit) {
        // This list must match the editable types written by stream, or the count and the streamed
        // data will disagree.
        EditableRemoteObject<?> objs[] = { new Account(null,false), new Member(null,false), new News(null,false), new InvoiceItem(null,false), new PaymentItem(null,false),
                new EventEntry(null, false), new Workout(null, false), new TouchpadCheckinOfficial(null, false), new TouchpadCheckin(null, false), new TouchpadCheckinPresent(null, false) }; //temp objects just to make the template
        int total = 0;
        for (EditableRemoteObject<?> obj : objs) {
            // A single entity type can add many rows at once, so the total may end above limit;
            // the result is only guaranteed to be at least limit once reached.
            total += pom.getEntityCount(obj, new MatchCriteria[] { obj.isLocallyModifiedCriteria() });
            if (total >= limit) break;;
        }
        // UnofficialResult is counted one by one because a row also counts when only its voice
        // note file changed, which the modified criteria cannot express.
        if (total < limit) {
            ArrayList<UnofficialResult> allResults = pom.getAll(new UnofficialResult(null,false));
            for (UnofficialResult r : allResults) {
                MediaFile mf = r.voiceNote.get(pom);
                boolean voiceModified = (mf != null && mf.isFileLocallyModified(pom));
                if (!r.isLocallyModified() && !voiceModified) continue;
                total++;
                if (total >= limit) break; //checked by next loop but won't even start
            }
        }
        // Each occasion adds the number of its XML children, mirroring streamOccasions, which
        // writes an occasion only when that count is above zero.
        if (total < limit) {
            ArrayList<Occasion> occasions = pom.getAll(DB.occasion, null, null);
            for (Occasion o: occasions) {
                ArrayList<? extends StreamableXMLObject> changedJobs = o.getXMLChildren(pom);
                total += changedJobs.size();
                if (total >= limit) break;
            }
        }
        return total;
    }

    /**
     * Streams all changed data since last mirror.
     */
    @Override
    public void stream(PrintWriter out, POM em, boolean prettyPrint, int indentLevel) {
        // Start and end tags use indent 0 and every child is streamed at indent 1, regardless of
        // the indentLevel argument.
        out.print(getXMLStartTag(em, prettyPrint, 0));
        //Accounts
        streamModifiedEditableObjects(out, em, prettyPrint, new Account(null,false));
        //Athletes
        streamModifiedEditableObjects(out, em, prettyPrint, new Member(null,false));
        //News
        streamModifiedEditableObjects(out, em, prettyPrint, new News(null,false));
        //Invoices and payments
        streamModifiedEditableObjects(out, em, prettyPrint, new InvoiceItem(null,false));
        streamModifiedEditableObjects(out, em, prettyPrint, new PaymentItem(null,false));
        //Results
        streamModifiedEditableObjects(out, em, prettyPrint, new EventEntry(null, false));
        // Unofficial results go right after event entries so all result data is grouped together
        // in the stream.
        streamUnofficialResults(out, em, prettyPrint);
        //Workouts
        streamModifiedEditableObjects(out, em, prettyPrint, new Workout(null, false));
        //Touchpad checkins
        streamModifiedEditableObjects(out, em, prettyPrint, new TouchpadCheckinOfficial(null, false));
        streamModifiedEditableObjects(out, em, prettyPrint, new TouchpadCheckin(null, false));
        streamModifiedEditableObjects(out, em, prettyPrint, new TouchpadCheckinPresent(null, false));
        streamOccasions(out, em, prettyPrint);
        //These are resyncs
        streamResyncRequests(out, em, prettyPrint);
        // Statistics are written last, just before the closing tag.
        if (stats != null) {
            for (StreamableXMLObject object : stats) {
                object.stream(out, em, prettyPrint, 1);
            }
        }
        out.print(getXMLEndTag(prettyPrint, 0));
    }

    /**
     * UnofficialResult is a special case: it is also streamed when only its voice note changed.
     *
     * @param out Outstream
     * @param em A reference to the POM
     * @param prettyPrint Generate newlines after each tag
     */
    private void streamUnofficialResults(PrintWriter out, POM em, boolean prettyPrint) {
        ArrayList<UnofficialResult> allResults = em.getAll(new UnofficialResult(null,false));
        for (UnofficialResult r : allResults) {
            MediaFile mf = r.voiceNote.get(em);
            boolean voiceModified = (mf != null && mf.isFileLocallyModified(em));
            if (!r.isLocallyModified() && !voiceModified) continue;
            r.stream(out, em, prettyPrint, 1);
        }
    }

    /**
     * Streams the occasion objects that have
     * at least one job.
     *
     * @param out Outstream
     * @param em A reference to the POM
     * @param prettyPrint Generate newlines after each tag
     */
    private void streamOccasions(PrintWriter out, POM em, boolean prettyPrint) {
        // An occasion with no children is skipped entirely, so it is never sent.
        ArrayList<Occasion> jobAll = em.getAll(DB.occasion, null, null);
        for (Occasion o : jobAll) {
            ArrayList<? extends StreamableXMLObject> changedJobs =
                    o.getXMLChildren(em);
            if (changedJobs.size() > 0)
                o.stream(out, em, prettyPrint, 1);
        }
    }

    /**
     * Special case because resync requests are not filtered by local modification; every stored request is
     * streamed to the server.
     *
     * @param out Outstream
     * @param em A reference to the POM
     * @param prettyPrint Generate newlines after each tag
     */
    void streamResyncRequests(PrintWriter out, POM em, boolean prettyPrint) {
        ArrayList<ResyncRequest> requests = new ArrayList<ResyncRequest>();
        for (ResyncRequest request : em.getAll(new ResyncRequest())) {
            request.stream(out, em, prettyPrint, 1);
        }
    }

    /**
     * @param out Outstream
     * @param em A reference to the POM
     * @param prettyPrint Generate newlines after each tag
     * @param template Used to determine which type
     */
    void streamModifiedEditableObjects(PrintWriter out, POM em, boolean prettyPrint, EditableRemoteObject template) {
        // Only rows matching the template's locally modified criteria are written; unchanged rows
        // are not resent.
        ArrayList<EditableRemoteObject> items = em.getAll(template, new MatchCriteria[]{template.isLocallyModifiedCriteria()}, null);
        for (EditableRemoteObject<?> obj : items) {
            obj.stream(out, em, prettyPrint, 1);
        }
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), name, alias, clubCode, lsc, lastDownload, forceFullRefresh, is2Bucket);
    }

    /**
     * @return Admin type
     */
    public static AdminType getAdminType() {
        return admin;
    }

    /**
     * @param t Admin type
     */
    public static void setAdminType(AdminType t) {
        admin = t;
    }

    /**
     * @param em A reference to the POM
     * @return The first Team object, or null if there is none
     */
    public static Team getRootTeam(POM em) {
        ArrayList<Team> teams = em.getAll(new Team());
        // With more than one team stored, the first returned by getAll is used.
        return teams.size() > 0 ? teams.get(0) : null;
    }
}
