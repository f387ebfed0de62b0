/*
 * Holds one checkin window for a touchpad meet as an editable synced row: deadline, start time,
 * day, session and a list of excluded ids, plus a foreign key to the meet. The present entries
 * that point back at it are reached through entriesPresent and are also what getXMLChildren
 * returns for streaming. markSwimmersThatHaveCheckedIn compares those entries with swimmer
 * identities and saves a flag on each one. minutesRemaining turns the deadline into a whole-minute
 * count for display. getActiveCheckin finds a checkin for a meet whose deadline lies no earlier
 * than five minutes ago.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.properties.LongArrayProperty;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.TimestampUtil;

import gnu.trove.map.hash.TLongLongHashMap;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/***
 * ROM for checkin and check off
 *
 */
@Indexes(
		@Index(columnNames = "meetID")
)
public class TouchpadCheckin extends EditableRemoteObject<TouchpadCheckin> {
	public static final String TABLE_NAME = "touchpad_checkin";
	
	public static final TimestampColumnSpec<TouchpadCheckin> DEADLINE =
		new TimestampColumnSpec<TouchpadCheckin>("deadline");
	public static final IntegerCSVColumnSpec<TouchpadCheckin> EXCLUSIONS =
		new IntegerCSVColumnSpec<TouchpadCheckin>("exclusions");
	public static final TimestampColumnSpec<TouchpadCheckin> STARTED =
		new TimestampColumnSpec<TouchpadCheckin>("started");
	public static final FKColumnSpec<TouchpadCheckin, TouchpadMeet> MEET =
		new FKColumnSpec<TouchpadCheckin, TouchpadMeet>("meetID", TouchpadCheckin.class, TouchpadMeet.class);
    public static final IntColumnSpec<TouchpadCheckin> DAY =
            new IntColumnSpec<TouchpadCheckin>("day");
    public static final IntColumnSpec<TouchpadCheckin> SESSION =
            new IntColumnSpec<TouchpadCheckin>("session");

	/**
	 * The parent's columns come first and these six are added in this order; getColumnNames and
	 * getColumnSpecs return these shared static lists rather than building new ones per instance.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
		EditableRemoteObject.columns, DEADLINE, EXCLUSIONS, STARTED, MEET, DAY, SESSION);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final IntProperty<TouchpadCheckin> day = new IntProperty<TouchpadCheckin>(this, DAY);
	public final IntProperty<TouchpadCheckin> session = new IntProperty<TouchpadCheckin>(this, SESSION);
	public final TimestampProperty<TouchpadCheckin> deadline= new TimestampProperty<TouchpadCheckin>(this, DEADLINE);
	/**
	 * The column is declared as comma-separated integers while the property exposes the values as
	 * an array of longs.
	 */
	public final LongArrayProperty<TouchpadCheckin> exclusions = new LongArrayProperty<TouchpadCheckin>(this, EXCLUSIONS);
	public final TimestampProperty<TouchpadCheckin> started = new TimestampProperty<TouchpadCheckin>(this, STARTED);
	public final FKProperty<TouchpadCheckin, TouchpadMeet> meet = new FKProperty<TouchpadCheckin, TouchpadMeet>(this, MEET);

	/**
	 * Entries are linked by their CHECKIN column to this checkin, and the CascadeDelete marker
	 * ties their removal to removal of this row.
	 */
	@CascadeDelete
	public final OneToMany<TouchpadCheckin, TouchpadCheckinPresent> entriesPresent = new OneToMany<TouchpadCheckin, TouchpadCheckinPresent>(this, TouchpadCheckinPresent.CHECKIN);
	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
		// Queries present rows whose checkin equals this row's id, so every present entry of this
		// checkin is streamed as a child of it.
		return pom.getAll(DB.touchpad_checkin_present, new MatchCriteria[]{DB.touchpad_checkin_present.checkin.equalCriteria(id.get())}, null);
	}

	/**
	 * Passes a null POM and no DBID generation, the same as makeTemplate, which lets
	 * getActiveCheckin use a bare instance as a query template.
	 */
	public TouchpadCheckin() { super(null, false); };
	public TouchpadCheckin(POM em, boolean generateDBID) {
		super(em, generateDBID);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public TouchpadCheckin makeTemplate() {
		return new TouchpadCheckin(null, false);
	}

	@Override
	protected void clearCachedData() {
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(
				super.getProperties(),
				deadline,
				started,
				meet,
				exclusions,
                day,
                session
		);
	}

	public void markSwimmersThatHaveCheckedIn(ArrayList<SwimmerIdentity> swimmerIdentities, POM pom) {
		// Keys are present-entry ids and values are the entry DBIDs they refer to; only the values
		// are looked up below.
		TLongLongHashMap entryIDsPresent = new TLongLongHashMap();
		for (TouchpadCheckinPresent entry : this.entriesPresent.get(pom)) {
			entryIDsPresent.put(entry.id.get(), entry.entryDBID.get());
		}

		for (SwimmerIdentity sid : swimmerIdentities) {
			// containsValue scans the map's values, so a swimmer counts as checked in when its id
			// equals some entry's entryDBID; with no present entries every swimmer is set to
			// false.
			if (entryIDsPresent.containsValue(sid.id.get())) {
				sid.hasCheckedIn = true;
			} else {
				sid.hasCheckedIn = false;
			}
			// Each identity is saved whether or not its flag changed.
			pom.save(sid);
		}
	}

	/**
	 * Rounds the time remaining up to the next minute, because this is only used for UI
	 * @return minutes remaining till checkin closes
	 */
	public int minutesRemaining() {
		// The interval is divided by 60, one is added and the result is truncated: an interval of
		// 90 gives 1.5 + 1 = 2.5, so 2, and an interval of -150 gives -2.5 + 1 = -1.5, so -1.
		int minutes = (int)(TimestampUtil.timeIntervalBetweenNowAnd(this.deadline.get()) / 60.0 +1.0);
		// Once the deadline is far enough past to give a negative count, the result is held at
		// zero.
		if (minutes < 0) minutes = 0;
		return minutes;
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// Returns an empty array, so no properties are written as attributes on this object's
		// start tag.
		return new ManagedObjectProperty[0];
	}
	
	/**
	 * Returns a checkin for the meet whose deadline is no more than five minutes past.
	 * @param pom A reference to the POM
	 * @param touchpadMeetID The touchpad meet to look up
	 * @return The checkin, or null if there is none
	 */
	public static TouchpadCheckin getActiveCheckin(POM pom, long touchpadMeetID) {
		// Five minutes before now, so a checkin whose deadline passed within the last five
		// minutes is still treated as active.
		final Timestamp nowMinus5 = new Timestamp(new Date().getTime() - 5 * 60 * 1000);
		TouchpadCheckin checkin = new TouchpadCheckin();
		// Both criteria must match: same meet, and a deadline at or after nowMinus5.
		ArrayList<TouchpadCheckin> checkins = pom.getAll(checkin, new MatchCriteria[]{
				checkin.meet.equalCriteria(touchpadMeetID),
				checkin.deadline.geCriteria(nowMinus5, false)
		}, null);

		// When several checkins match, the first one in the list that getAll returns is chosen.
		return checkins.size() > 0 ? checkins.get(0) : null;
	}
}
