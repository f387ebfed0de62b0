/*
 * Records a USS meet in the ussmeet table with city, name, start and end dates, and timestamps of
 * the last download and last use. Its events are the USSEvent rows whose ussmeet_id points here,
 * reached through a one-to-many marked @CascadeDelete. Like the other remote entities, it hands
 * the framework a static column list, a name array and a joined property array, and it returns
 * null for its XML children.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class USSMeet extends ManagedRemoteObject<USSMeet> {
    public static final String TABLE_NAME = "ussmeet";

    public static final StringColumnSpec<USSMeet> CITY = new StringColumnSpec<USSMeet>("city");
    public static final DateColumnSpec<USSMeet> END_DATE = new DateColumnSpec<USSMeet>("endDate");
    public static final StringColumnSpec<USSMeet> NAME = new StringColumnSpec<USSMeet>("name");
    public static final DateColumnSpec<USSMeet> START_DATE = new DateColumnSpec<USSMeet>("startDate");
    public static final TimestampColumnSpec<USSMeet> LAST_DOWNLOAD = new TimestampColumnSpec<USSMeet>("lastDownload");
    public static final TimestampColumnSpec<USSMeet> LAST_USED = new TimestampColumnSpec<USSMeet>("lastUsed");

    /**
     * Inherited ManagedRemoteObject columns come first, then these six. events adds no column
     * here.
     */
    public final static ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, CITY, END_DATE, NAME, START_DATE, LAST_DOWNLOAD, LAST_USED);
    public final static String[] columnNames = initializeColumnNames(columns);

    public final StringProperty<USSMeet> city = new StringProperty<USSMeet>(this, CITY);
    public final DateProperty<USSMeet> endDate = new DateProperty<USSMeet>(this, END_DATE);
    @CascadeDelete
    public final OneToMany<USSMeet, USSEvent> events = new OneToMany<USSMeet, USSEvent>(this, USSEvent.MEET);
    /**
     * Only name is a TrimmedStringProperty; city stays a plain StringProperty.
     */
    public final TrimmedStringProperty<USSMeet> name = new TrimmedStringProperty<USSMeet>(this, NAME);
    public final DateProperty<USSMeet> startDate = new DateProperty<USSMeet>(this, START_DATE);
    /**
     * lastDownload and lastUsed use timestamp specs, while startDate and endDate use date specs.
     */
    public final TimestampProperty<USSMeet> lastDownload = new TimestampProperty<USSMeet>(this, LAST_DOWNLOAD);
    public final TimestampProperty<USSMeet> lastUsed = new TimestampProperty<USSMeet>(this, LAST_USED);

    public USSMeet() {

    }

    /**
     * Sets only the key; every other property stays unset until it is loaded or assigned.
     */
    public USSMeet(int dbid) {
        this.dbid.set(dbid);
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

    @Override
    public USSMeet makeTemplate() {
        return new USSMeet();
    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // events is excluded because it is a collection held by USSEvent rows, not a value of this
        // row.
        return joinedProperties(super.getProperties(), city, endDate, name, startDate, lastDownload, lastUsed);
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        // Returns null rather than an empty list, so events are not streamed as XML children of
        // the meet.
        return null;
    }
}
