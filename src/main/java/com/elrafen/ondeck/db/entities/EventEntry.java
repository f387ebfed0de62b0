/*
 * Maps one row of the "event_entry" table, an entry in an event that is either one swimmer or a
 * relay team, with its entry time, splits, course, heat and lane. The static column specs define
 * the table; each instance binds its own properties to them, and getProperties joins those with
 * the base-class properties. stream writes the entry as XML for sync, and swimmerForLap resolves
 * the swimmer, through relay_team_member rows for relays or the swimmerID key for individuals.
 * compareInRaceOrder sorts entries by heat, lane, seed time and name, using getRaceHeat so
 * unassigned and non-swimming entries come after real heats.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.properties.SplitsProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Both indexes are non-unique; eventID backs the lookups of all entries in one event.
 */
@Indexes({@Index(columnNames = "dbid", unique = false), @Index(columnNames = "eventID", unique = false)})
public class EventEntry extends EditableRemoteObject<EventEntry> implements IEventEntry {

    public static final String TABLE_NAME = "event_entry";
    // Sentinel heats that getRaceHeat returns so these entries sort after every real heat; a
    // not-swimming entry (10000) sorts after an unassigned one (9999).
    public static final int TUNotSwimmingHeat = 10000;
    public static final int TUUnassignedHeat = 9999;
    public static final IntegerCSVColumnSpec<EventEntry> ENTRY_SPLITS = new IntegerCSVColumnSpec<>("entrySplits");
    public static final IntColumnSpec<EventEntry> ENTRY_TIME = new IntColumnSpec<>("entryTime");
    public static final CourseColumnSpec<EventEntry> ENTRY_COURSE = new CourseColumnSpec<>("entryCourse");

    public static final FKColumnSpec<EventEntry, Event> EVENT = new FKColumnSpec<>("eventID", EventEntry.class, Event.class);

    public static final PushableIntColumn<EventEntry> HEAT = new PushableIntColumn<>("heat");
    public static final PushableIntColumn<EventEntry> LANE = new PushableIntColumn<>("lane");
    public static final BooleanColumnSpec<EventEntry> IS_RELAY = new BooleanColumnSpec<>("isRelay", false);
    public static final FKColumnSpec<EventEntry, Member> IND_SWIMMER = new FKColumnSpec<>("swimmerID", EventEntry.class, Member.class);
    public static final StringColumnSpec<EventEntry> RELAY_TEAM_NAME = new StringColumnSpec<>("relayTeamName");

    // Base-class columns come first and these are appended; the OneToMany fields below have no
    // column here because their foreign keys are UnofficialResult.ENTRY and RelayTeamMember.ENTRY.
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns,
            ENTRY_SPLITS, ENTRY_TIME, ENTRY_COURSE, EVENT, HEAT, IND_SWIMMER, IS_RELAY, LANE, RELAY_TEAM_NAME);
    public static final String[] columnNames = initializeColumnNames(columns);

    public final SplitsProperty<EventEntry> entrySplits = new SplitsProperty<>(this, ENTRY_SPLITS);
    public final IntProperty<EventEntry> entryTime = new IntProperty<>(this, ENTRY_TIME);
    public final CourseProperty<EventEntry> entryCourse = new CourseProperty<>(this, ENTRY_COURSE);
    public final FKProperty<EventEntry, Event> event = new FKProperty<>(this, EVENT);
    public final IntProperty<EventEntry> heat = new IntProperty<>(this, HEAT);
    public final IntProperty<EventEntry> lane = new IntProperty<>(this, LANE);
    public final OneToMany<EventEntry, UnofficialResult> unofficialResults = new OneToMany<>(this, UnofficialResult.ENTRY);
    public final BooleanProperty<EventEntry> isRelay = new BooleanProperty<>(this, IS_RELAY);
    public final FKProperty<EventEntry, Member> indSwimmer = new FKProperty<>(this, IND_SWIMMER);
    public final TrimmedStringProperty<EventEntry> relayTeamName = new TrimmedStringProperty<>(this, RELAY_TEAM_NAME);
    public final OneToMany<EventEntry, RelayTeamMember> relayTeamMembers = new OneToMany<>(this, RelayTeamMember.ENTRY);
    // In-memory flag only; it has no column spec, so it is not among the stored properties.
    public boolean timeThisSwimmer = false;

    private EventEntry() {
        this(null, false);
    }

    public EventEntry(int dbid) {
        super(dbid);
    }

    public EventEntry(POM em, boolean newDBID) {
        super(em, newDBID);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    // The template has no POM and reserves no new DBID.
    @Override
    public EventEntry makeTemplate() {
        return new EventEntry(null, false);
    }

    @Override
    public void onDelete(POM em) {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), entrySplits, entryTime, entryCourse, event, heat, lane, isRelay, indSwimmer, relayTeamName);
    }

    @Override
    protected void clearCachedData() {

    }

    // A null or 0 heat maps to TUUnassignedHeat and -1 maps to TUNotSwimmingHeat; any other value
    // is returned unchanged, e.g. heat -1 gives 10000 and heat 3 gives 3.
    @Override
    public int getRaceHeat() {
        int rv;
        if (heat.isNull() || heat.get() == 0)
            rv = TUUnassignedHeat;
        else {
            if (heat.get() == -1) {
                rv = TUNotSwimmingHeat;
            } else {
                rv = heat.get();
            }
        }
        return rv;
    }

    @Override
    public void stream(final PrintWriter out, final POM em, final boolean format, final int indentLevel) {
        //role filter
        if (!Team.getAdminType().canMakeDeckEntries())
            return;

        // With format off all three strings are empty, so the whole entry is written on one line.
        final String indent = format ? indentLevels[indentLevel] : "";
        final String indent2 = format ? indentLevels[indentLevel + 1] : "";
        final String eol = format ? "\n" : "";
        // Relays are written in full with their members; individual entries carry full data only
        // while the dbid is still a temporary negative one.
        if (isRelay.get()) {
            if (isDeleted()) {
                out.printf("%s<RelayEntry dbid=\"%d\" op=\"delete\"/>%s", indent, dbid.get(), eol);
            } else {
                final Event e = event.get(em);
                final Meet m = e.meet.get(em);
                // Splits are sent as a comma-separated list of integers.
                final String splits = com.elrafen.ondeck.util.StringUtil.join(entrySplits.get(), ",");
                // A negative dbid is a local temporary id, so it is sent under the attribute name
                // tmpid instead of dbid.
                final String idtype = dbid.get() < 0 ? "tmpid" : "dbid";
                out.printf("%s<RelayEntry %s=\"%d\" meetID=\"%d\" event=\"%s\" teamName=\"%s\" entryTime=\"%d\" entryCourse=\"%d\" entrySplits=\"%s\" heat=\"%d\" lane=\"%d\">%s", indent, idtype, dbid.get(), m.dbid.get(), e.eventSub.get(), XMLUtil.escapeXml(relayTeamName.get()), entryTime.get(), entryCourse.get().toTUCode(), splits, heat.get(), lane.get(), eol);
                // One child element per relay member, giving its ordinal and the member's dbid;
                // each swimmer is loaded through the POM.
                for (RelayTeamMember rtm : relayTeamMembers.get(em)) {
                    out.printf("%s<RelayTeamMember ordinal=\"%d\" swimmerID=\"%d\"/>%s", indent2, rtm.ordinal.get(), rtm.swimmer.get(em).dbid.get(), eol);
                }
                out.printf("%s</RelayEntry>%s", indent, eol);
            }
        } else {
            // The tmpid check comes before the deletion check, so any entry with a negative dbid
            // is written in full whatever its deleted state.
            if (dbid.get() < 0) {
                final Event e = event.get(em);
                final Meet m = e.meet.get(em);
                final Member swimmer = indSwimmer.get(em);
                final String splits = com.elrafen.ondeck.util.StringUtil.join(entrySplits.get(), ",");
                out.printf("%s<IndividualEntry tmpid=\"%d\" meetID=\"%d\" event=\"%s\" swimmerID=\"%d\" entryTime=\"%d\" entryCourse=\"%d\" entrySplits=\"%s\" heat=\"%d\" lane=\"%d\"/>%s", indent, dbid.get(), m.dbid.get(), e.eventSub.get(), swimmer.dbid.get(), entryTime.get(), entryCourse.get().toTUCode(), splits, heat.get(), lane.get(), eol);
            } else if (isDeleted()) {
                // A deleted entry that already has a server dbid is sent with reject="1".
                out.printf("%s<IndividualEntry dbid=\"%d\" reject=\"1\"/>%s", indent, dbid.get(), eol);
            } else {
                // For an existing entry only the heat and lane assignment is sent.
                out.printf("%s<IndividualEntry dbid=\"%d\" heat=\"%d\" lane=\"%d\"/>%s", indent, dbid.get(), heat.get(), lane.get(), eol);
            }
        }
    }

    @Override
    public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
        return null;
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        return null;
    }

    @Override
    public void setTimeThisSwimmer(boolean set) {
        timeThisSwimmer = set;
    }

    @Override
    public boolean getTimeThisSwimmer() {
        return timeThisSwimmer;
    }

    @Override
    public boolean getIsRelay(POM pom) {
        return isRelay.get();
    }

    // Asks for lap 1 of 1, so for a relay the swimmer comes from the same ordinal lookup
    // swimmerForLap uses.
    @Override
    public ISwimmer getSwimmer(POM pom) {
        return swimmerForLap(1, 1, pom);
    }

    @Override
    public long getSwimmerID() {
        // Returns the raw swimmerID key without loading the member.
        return indSwimmer.get();
    }

    // Counts unofficial results whose entry key equals this row's local id, not its dbid.
    @Override
    public boolean hasResults(POM pom) {
        return pom.getEntityCount(DB.unofficialresult, new MatchCriteria[]{DB.unofficialresult.entry.equalCriteria(id.get())}) > 0;
    }

    @Override
    public ArrayList<IResult> getResults(POM pom) {
        // Results come back oldest first by datetimeRecorded.
        ArrayList<UnofficialResult> results = pom.getAll(DB.unofficialresult,
                new MatchCriteria[]{DB.unofficialresult.entry.equalCriteria(id.get())},
                new SortOrder[]{DB.unofficialresult.datetimeRecorded.orderAsc()});
        // Each result is copied into a new list because an ArrayList of UnofficialResult cannot be
        // returned as an ArrayList of IResult.
        ArrayList<IResult> rv = new ArrayList<>(results.size());
        for (UnofficialResult r : results) {
            rv.add(r);
        }
        return rv;
    }

    @Override
    public int getEntryTime() {
        return entryTime.get();
    }

    @Override
    public int[] getEntrySplits() {
        return entrySplits.get();
    }

    @Override
    public IEvent getEvent(POM pom) {
        return event.get(pom);
    }

    @Override
    public long getPK() {
        // The primary key is the local id, the same value the result queries match on.
        return id.get();
    }

    @Override
    public String getRelayTeamName() {
        return relayTeamName.get();
    }

    @Override
    public int getLane() {
        return lane.get();
    }

    @Override
    public int getHeat() {
        return heat.get();
    }

    @Override
    public void setHeat(int h) {
        heat.set(h);
    }

    @Override
    public void setLane(int l) {
        lane.set(l);
    }
    
    // A fresh Member is filled in by findAny when a matching row is found.
    @Override
    public ISwimmer swimmerForLap(int lap, int totalLaps, POM pom) {
        Member rv = new Member();
        if (isRelay.get()) {
            // The relay position for this lap picks which relay_team_member ordinal to look up.
            int ord = RelayTeamMember.getPositionForLap(lap, totalLaps);
            ObjectManagedJoin join = new ObjectManagedJoin();
            join.setColumns(DB.member.id);
            // Left-joins relay_team_member from this entry to member, then keeps only the row for
            // this entry id and the computed ordinal.
            join.setJoinColumns(DB.relay_team_member.entry.reverseLeftJoin(), DB.relay_team_member.swimmer);
            join.setCondition(DB.event_entry.id.equalCriteria(id.get()), DB.relay_team_member.ordinal.equalCriteria(ord));
            ManagedResultSet<ObjectArrayResultRow> result = pom.getManagedResult(join);
            // The placeholder name is set before the lookup, so if no member matches, a Member
            // named "Unknown Swimmer" is returned rather than null.
            rv.firstName.set("Unknown");
            rv.lastName.set("Swimmer");
            if (result.getCount() != 0) {
                pom.findAny(rv, Member.ID, result.get(0, DB.member.id));
            }
        } else {
            // Unlike the relay branch, an individual entry whose swimmer is not found yields null.
            if (!pom.findAny(rv, Member.ID, indSwimmer.get())) {
                rv = null;
            }
        }
        return rv;
    }

    @Override
    public EventEntry getMeetEntry(POM pom) {
        return this;
    }

    // Returns true for any team id.
    @Override
    public boolean isForMyTeam(long teamDBID, POM pom) {
        return true;
    }

    // Comparator for heat sheets: race heat, then lane, then entry time with the slowest first,
    // then name; for example two entries in heat 2, lane 4 with times 6000 and 0 compare as 6000
    // against 99999999, so the no-time entry comes first.
    public static int compareInRaceOrder(POM pom, I18N i18n, IEventEntry a, IEventEntry b) {
        //heat
        int ah = a.getRaceHeat();
        int al = a.getLane();
        int bh = b.getRaceHeat();
        int bl = b.getLane();
        if (ah != bh)
            return ah - bh;

        //lane
        if (al != bl)
            return al - bl;

        //time (higher is first)
        int at = a.getEntryTime();
        int bt = b.getEntryTime();
        if (at == 0)
            at = 99999999; //NT counts as the largest time
        if (bt == 0)
            bt = 99999999; //NT counts as the largest time
        if (at == bt) {

            //name
            try {
                // The relay flag is read from a only, so both entries are compared by team name,
                // or both by swimmer full name.
                if (a.getIsRelay(pom))
                    return a.getRelayTeamName().compareTo(b.getRelayTeamName());
                else
                    return a.getSwimmer(pom).getFullName().compareTo(b.getSwimmer(pom).getFullName());
            } catch (Exception ex) {
                // Any failure while loading names, such as a swimmer lookup returning null, makes
                // the two entries compare equal.
                return 0;
            }
        }
        // Returns -1 when a's time is larger, so larger times sort ahead of smaller ones.
        return at - bt > 0 ? -1 : 1;
    }
}
