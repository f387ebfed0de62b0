/*
 * Stores one timed touchpad swim in the touchpad_result table: final time, splits, a no-time
 * value, a progression and a posted-on-Facebook flag, tied to a TouchpadEntry by foreign key. It
 * implements IResult so it can be read like other results, and it answers event details by
 * following the entry to its event. The first event lookup is kept in eventCache, and getStroke,
 * getDistance and getCourse all read through it. The recording date, voice note and delete
 * permission are answered in code rather than from stored columns.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.constants.NoTime;
import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.db.properties.NoTimeProperty;
import com.elrafen.ondeck.db.properties.ProgressionMobile;
import com.elrafen.ondeck.db.properties.ProgressionProperty;
import com.elrafen.ondeck.db.properties.SplitsProperty;
import com.elrafen.ondeck.db.spec.NoTimeColumnSpec;
import com.elrafen.ondeck.db.spec.ProgressionColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;
import java.util.Date;

@Indexes({})
public class TouchpadResult extends ManagedRemoteObject<TouchpadResult> implements IResult {
    public static final String TABLE_NAME = "touchpad_result";

    public static final BooleanColumnSpec<TouchpadResult> POSTED_ON_FACEBOOK = new BooleanColumnSpec<TouchpadResult>("postedOnFacebook", false);
    public static final ProgressionColumnSpec<TouchpadResult> PROGRESSION = new ProgressionColumnSpec<TouchpadResult>("progession");
    public static final FKColumnSpec<TouchpadResult, TouchpadEntry> ENTRY = new FKColumnSpec<TouchpadResult, TouchpadEntry>("entryID", TouchpadResult.class, TouchpadEntry.class);

    public static final IntegerCSVColumnSpec<TouchpadResult> SPLITS = new IntegerCSVColumnSpec<TouchpadResult>("splits");

    public static final IntColumnSpec<TouchpadResult> TIME = new IntColumnSpec<TouchpadResult>("time");

    public static final NoTimeColumnSpec<TouchpadResult> NO_TIME = new NoTimeColumnSpec<TouchpadResult>("no_time");

    // Inherited columns come first, then these six; columnNames below depends on this list already
    // being built.
    public final static ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, PROGRESSION, ENTRY, SPLITS, TIME, NO_TIME, POSTED_ON_FACEBOOK);
    public final static String[] columnNames = initializeColumnNames(columns);

    public final BooleanProperty<TouchpadResult> postedOnFacebook = new BooleanProperty<TouchpadResult>(this, POSTED_ON_FACEBOOK);
    public final ProgressionProperty<TouchpadResult> progression = new ProgressionProperty<TouchpadResult>(this, PROGRESSION);
    public final FKProperty<TouchpadResult, TouchpadEntry> entry = new FKProperty<TouchpadResult, TouchpadEntry>(this, ENTRY);
    public final SplitsProperty<TouchpadResult> splits = new SplitsProperty<TouchpadResult>(this, SPLITS);
    public final IntProperty<TouchpadResult> time = new IntProperty<TouchpadResult>(this, TIME);
    public final NoTimeProperty<TouchpadResult> noTime = new NoTimeProperty<>(this, NO_TIME);

    // Package-private cache of the event reached through entry. It stays null until getEvent first
    // runs, and clearCachedData leaves it untouched.
    TouchpadEvent eventCache = null;

    public TouchpadResult() {
    }

    // The entry is set from the passed object rather than by id. time, splits and noTime are
    // passed straight to their properties as given.
    public TouchpadResult(POM pom, TouchpadEntry entry, int dbid, int time, ProgressionMobile progression, int[] splits, NoTime noTime) {
        this.dbid.set(dbid);
        this.progression.set(progression);
        this.time.set(time);
        this.splits.set(splits);
        this.noTime.set(noTime);
        this.entry.set(entry);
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
        return columns;
    }

    @Override
    public TouchpadResult makeTemplate() {
        return new TouchpadResult();
    }

    @Override
    protected void clearCachedData() {
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // Property order here differs from the column order above, because postedOnFacebook leads,
        // so the two arrays cannot be paired by index.
        return joinedProperties(super.getProperties(), postedOnFacebook, progression, entry, splits, time, noTime);
    }

    @Override
    public IEventEntry getEntry(POM pom) {
        return entry.get(pom);
    }

    @Override
    public Date getDatetimeRecorded() {
        // Builds a new Date on each call, so the value is the moment of the call, not a time
        // stored with the result.
        return new Date();
    }

    @Override
    public MediaFile getVoiceNote(POM pom) {
        return null;
    }

    @Override
    public boolean isPostedOnFacebook() {
        return postedOnFacebook.get();
    }

    @Override
    public boolean canBeDeleted(User u) {
        // Returns false for any user, including null.
        return false;
    }

    @Override
    public int getTime() {
        return time.get();
    }

    @Override
    public int[] getSplits() {
        return splits.get();
    }

    // Returns the stored foreign key value itself, with no POM lookup, unlike getEntry, which
    // loads the TouchpadEntry.
    @Override
    public long getEntryPK() {
        return entry.get();
    }

    // The first call loads the entry and then its event, two POM lookups. Later calls return the
    // cached event even if a different POM is passed.
    TouchpadEvent getEvent(POM pom) {
        if (eventCache!=null)
            return eventCache;
        eventCache = entry.get(pom).event.get(pom);
        return eventCache;
    }

    @Override
    public Stroke getStroke(POM pom) {
        return getEvent(pom).stroke.get();
    }

    @Override
    public int getDistance(POM pom) {
        return getEvent(pom).distance.get();
    }

    @Override
    public Course getCourse(POM pom) {
        return getEvent(pom).course.get();
    }

    @Override
    public ISwimmer getSwimmer(POM pom) {
        // Not cached: each call loads the entry again and asks it for the swimmer.
        return entry.get(pom).getSwimmer(pom);
    }
}
