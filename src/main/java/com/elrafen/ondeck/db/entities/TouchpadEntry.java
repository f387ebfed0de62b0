/*
 * Represents a swimmer or relay team placed in a heat and lane of a TouchpadEvent with a seed
 * time, and adapts it to the IEventEntry and picker interfaces. The event's relay flag chooses the
 * mode. Relay entries carry a teamName and TouchpadRelaySwimmer members, while individual entries
 * carry a swimmer foreign key. getMeetEntry finds the matching EventEntry in the meet linked from
 * the touchpad meet by joining through member identity. getResults merges that entry's results
 * with this entry's TouchpadResult rows and caches the merged list. The selection and
 * timeThisSwimmer flags are plain fields, not columns, so they are never persisted.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.joins.CustomJoin;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.MultiPickerItem;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares a separate index on each of the two foreign-key columns.
 */
@Indexes({
	@Index(columnNames = "swimmerID"),
	@Index(columnNames = "eventID")
})
public class TouchpadEntry extends ManagedRemoteObject<TouchpadEntry> implements MultiPickerItem<TouchpadEntry>, IEventEntry {
	public static final String TABLE_NAME="touchpad_entry";
	
	private static final Logger log = Logger.getLogger(TouchpadEntry.class.getSimpleName());
	public static final IntColumnSpec<TouchpadEntry> HEAT = new IntColumnSpec<TouchpadEntry>("heat"); 
	public static final IntColumnSpec<TouchpadEntry> LANE = new IntColumnSpec<TouchpadEntry>("lane");
	public static final CourseColumnSpec<TouchpadEntry> SEED_COURSE = new CourseColumnSpec<TouchpadEntry>("seedCourse");
	public static final IntColumnSpec<TouchpadEntry> SEED_TIME = new IntColumnSpec<TouchpadEntry>("seedTime");
	public static final FKColumnSpec<TouchpadEntry, SwimmerIdentity> SWIMMER = new FKColumnSpec<TouchpadEntry, SwimmerIdentity>("swimmerID", TouchpadEntry.class, SwimmerIdentity.class);
	public static final FKColumnSpec<TouchpadEntry, TouchpadEvent> EVENT = new FKColumnSpec<TouchpadEntry, TouchpadEvent>("eventID", TouchpadEntry.class, TouchpadEvent.class);
	public static final StringColumnSpec<TouchpadEntry> TEAM_NAME = new StringColumnSpec<TouchpadEntry>("teamName");
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, HEAT, LANE, SEED_COURSE, SEED_TIME, 
			TEAM_NAME, SWIMMER, EVENT);
    public static final String[] columnNames = initializeColumnNames(columns);
    public final IntProperty<TouchpadEntry> heat = new IntProperty<TouchpadEntry>(this, HEAT);
    public final IntProperty<TouchpadEntry> lane = new IntProperty<TouchpadEntry>(this, LANE);
    public final CourseProperty<TouchpadEntry> seedCourse = new CourseProperty<TouchpadEntry>(this, SEED_COURSE);
    public final IntProperty<TouchpadEntry> seedTime = new IntProperty<TouchpadEntry>(this, SEED_TIME);
    public final FKProperty<TouchpadEntry, TouchpadEvent> event = new FKProperty<TouchpadEntry, TouchpadEvent>(this, EVENT);
    public final FKProperty<TouchpadEntry, SwimmerIdentity> swimmer = new FKProperty<TouchpadEntry, SwimmerIdentity>(this, SWIMMER);
    // Only relay members are marked for cascade delete; the results relation below is not.
    @CascadeDelete
    public final OneToMany<TouchpadEntry, TouchpadRelaySwimmer> teamMembers = new OneToMany<TouchpadEntry, TouchpadRelaySwimmer>(this, TouchpadRelaySwimmer.ENTRY);
    public final OneToMany<TouchpadEntry, TouchpadResult> results = new OneToMany<TouchpadEntry, TouchpadResult>(this, TouchpadResult.ENTRY);
    public final StringProperty<TouchpadEntry> teamName = new StringProperty<TouchpadEntry>(this, TEAM_NAME);
    // Neither flag appears in columns or getProperties, so both reset to false on every load.
    private boolean selected = false;
    private boolean timeThisSwimmer = false;
    
	public TouchpadEntry() {
	}

	// Individual form: sets the swimmer and leaves teamName unset. getPickerSectionKey relies on
	// teamName being null to file this entry under individual entries.
	public TouchpadEntry(POM pom, long dbid, int heat, int lane, Course seedCourse, int seedTime, long swimmerDBID, long eventDBID) {
		this.dbid.set(dbid);
		this.heat.set(heat);
		this.lane.set(lane);
		this.seedCourse.set(seedCourse);
		this.seedTime.set(seedTime);
		this.swimmer.setByDBID(pom, swimmerDBID);
		this.event.setByDBID(pom, eventDBID);
	}

	// Relay form: sets teamName instead of a swimmer. Team members are attached separately through
	// TouchpadRelaySwimmer rows.
	public TouchpadEntry(POM pom, long dbid, int heat, int lane, Course seedCourse, int seedTime, String teamName, long eventDBID) {
		this.dbid.set(dbid);
		this.heat.set(heat);
		this.lane.set(lane);
		this.seedCourse.set(seedCourse);
		this.seedTime.set(seedTime);
		this.teamName.set(teamName);
		this.event.setByDBID(pom, eventDBID);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return TouchpadEntry.columns;
	}

	@Override
	public TouchpadEntry makeTemplate() {
		return new TouchpadEntry();
	}
	
	@Override
	protected void clearCachedData() {
	}

	
	  @Override
	    public ManagedObjectProperty<?>[] getProperties() {
	        return joinedProperties(super.getProperties(),
	        		heat, lane, seedCourse, seedTime, swimmer, event, teamName); 
	    }

	@Override
	public int compareTo(TouchpadEntry otherEntry) {
		return 0;
	}

	@Override
	public String getPickerSectionKey(POM pom, I18N i18n) {
		// A null teamName puts the entry under individual entries. Any non-null value, even an
		// empty string, puts it under relay entries.
		return this.teamName.get() == null ? i18n.getIndividualEntries() : i18n.getRelayEntries();
	}

	@Override
	public String getPickerItemLabel(POM pom, I18N i18n) {
		// Loads the event through the POM twice, once for distance and once for stroke.
		return String.format("%s %s",
				this.event.get(pom).distance, this.event.get(pom).stroke);	
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public int[] getEntrySplits() {
		// TODO: support for splits
		return new int[0];
	}

	@Override
	public int getEntryTime() {
		return this.seedTime.get();
	}

	@Override
	public IEvent getEvent(POM pom) {
		return this.event.get(pom);
	}

	@Override
	public EventEntry getMeetEntry(POM pom) {
		// If no match is found or any step throws, this blank, unsaved EventEntry is returned
		// instead of null.
		EventEntry entry = new EventEntry(null, false);
		try {
			// Follows event, then touchpad meet, then the id of its linked meet. A null link along
			// this chain ends up in the catch below.
			long meetEntryMeetID = this.event.get(pom).meet.get(pom).meetEntryMeet.get();
			TouchpadEvent tpe = this.event.get(pom);
			
			ObjectManagedJoin eventq = new ObjectManagedJoin();
			eventq.setColumns(DB.event_entry.id);
			// Relay entries reach event_entry through relay_team_member. Individual entries join
			// on the entry's individual swimmer. Both branches then apply the same three filters:
			// meet, event number combined with sub, and this entry's swimmer.
			if (tpe.relay.get()) {
				eventq.setJoinColumns(
						new CustomJoin(CustomJoin.JoinType.INNER, 
								DB.swimmer_identity.dbid, DB.member.identityDBID),
						DB.relay_team_member.swimmer.reverseInnerJoin(),
						DB.relay_team_member.entry,
						DB.event_entry.event,
						DB.event.meet);
				
				eventq.setCondition(
					DB.meet.id.equalCriteria(meetEntryMeetID),
					DB.event.eventSub.equalCriteria(tpe.number.get() + tpe.sub.get()),
					DB.swimmer_identity.id.equalCriteria(this.swimmer.get())
				);
				// Several team members can match, so the relay query keeps only the first row. The
				// individual query has no limit.
				eventq.setLimit(1);
			} else {
				eventq.setJoinColumns(
					new CustomJoin(CustomJoin.JoinType.INNER, 
							DB.swimmer_identity.dbid, DB.member.identityDBID),
					DB.event_entry.indSwimmer.reverseInnerJoin(),
					DB.event_entry.event,
					DB.event.meet);
				eventq.setCondition(
						DB.meet.id.equalCriteria(meetEntryMeetID),
						DB.event.eventSub.equalCriteria(tpe.number.get() + tpe.sub.get()),
						DB.swimmer_identity.id.equalCriteria(this.swimmer.get())
					);
			}

			ManagedResultSet<ObjectArrayResultRow> r = pom.getManagedResult(eventq);

			// Exactly one row is required. Zero rows, or several rows from the individual query,
			// leave the entry blank.
			if (r.getCount() == 1) {
				long eid = r.get(0, DB.event_entry.id);
				pom.findAny(entry, EventEntry.ID, eid);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unable to locate meet entry from touchpad entry", e);
		}
		return entry;
	}

	@Override
	public ISwimmer getSwimmer(POM pom) {
		return this.swimmer.get(pom);
	}

	@Override
	public long getSwimmerID() {
		return this.swimmer.get();
	}

	@Override
	public ISwimmer swimmerForLap(int lap, int nlaps, POM pom) {
		TouchpadEvent event = this.event.get(pom);
		ISwimmer swimmer;
		
		if (event.relay.get()) {
			// Maps the lap to a relay leg position. Only the member stored at that position is
			// fetched.
			int ord = RelayTeamMember.getPositionForLap(lap, nlaps);
			ArrayList<TouchpadRelaySwimmer> swimmers = pom.getAll(DB.touchpad_relay_swimmer, 
						new MatchCriteria[] { DB.touchpad_relay_swimmer.entry.equalCriteria(this.id.get()),
						DB.touchpad_relay_swimmer.position.equalCriteria(ord) }, null);

			// A missing member yields an empty SwimmerIdentity rather than null.
			swimmer = swimmers.size() > 0 ? swimmers.get(0).swimmer.get(pom) : new SwimmerIdentity();
		} else {
			swimmer = this.getSwimmer(pom);
		}
		return swimmer;
	}

	@Override
	public boolean getTimeThisSwimmer() {
		return timeThisSwimmer;		
	}

	@Override
	public void setTimeThisSwimmer(boolean v) {
		this.timeThisSwimmer = v;
	}

	@Override
	public int getRaceHeat() {
		return this.heat.get();
	}

	@Override
	public int getHeat() {
		return this.heat.get();
	}

	@Override
	public int getLane() {
		return this.lane.get();
	}

	@Override
	public void setHeat(int n) {
	}

	@Override
	public void setLane(int n) {
	}

	@Override
	public boolean getIsRelay(POM pom) {
		return this.event.get(pom).relay.get();
	}

	@Override
	public long getPK() {
		return this.id.get();
	}

	@Override
	public String getRelayTeamName() {
		return this.teamName.get();
	}

	// Filled only after a fully successful getResults. Nothing in this class resets it, so later
	// result changes are not picked up by the same object.
	ArrayList<IResult> resultCache = null;

	@Override
	public ArrayList<IResult> getResults(POM pom) {
		ArrayList<IResult> ur;

		if (resultCache != null) {
			ur = resultCache;
		} else {
			// If an exception is thrown partway, the list built so far is returned but not cached,
			// so the next call retries.
			ur = new ArrayList<IResult>(0);

			try {
				EventEntry ee = this.getMeetEntry(pom);
				// The meet entry's results come first and touchpad results are appended after
				// them. A blank meet entry contributes whatever its getResults returns for an
				// unsaved object.
				ur = ee.getResults(pom);
				
				ArrayList<TouchpadResult> tpr = this.results.get(pom);
				for (TouchpadResult r: tpr) {
					ur.add(r);
				}

				this.resultCache = ur;
			} catch (Exception e) {
				log.severe("Failed to get results. Exception thrown");
			}
		}
		return ur;
	}

	@Override
	public boolean hasResults(POM pom) {
		// Triggers the full load and caching on first use.
		return getResults(pom).size() > 0;
	}

	@Override
	public boolean isForMyTeam(long myTeamID, POM pom) {
		// Stays 0 when an individual entry has no swimmer, so the count below queries identity 0.
		long sid = 0;

		try {
			if (getIsRelay(pom)) {
				// A relay is judged by its first stored team member only. No members, or a member
				// without an identity, returns false.
				ArrayList<TouchpadRelaySwimmer> mem = this.teamMembers.get(pom);
				if (mem.size() == 0) {
					return false;
				}

				SwimmerIdentity si = mem.get(0).swimmer.get(pom);
				if (si == null) {
					return false;
				}
				
				sid = si.getDBID();
			} else {
				SwimmerIdentity swimid = this.swimmer.get(pom);
				sid = (swimid == null) ? 0 : swimid.dbid.get();
			}

			// True when at least one Member row has this identity. Lookup failures are logged and
			// return false.
			return pom.getEntityCount(new Member(), Member.IDENTITY, sid) > 0;
		} catch (Exception e) {
			log.log(Level.SEVERE, "isForMyTeam lookup", e);
			return false;
		}
	}
}
