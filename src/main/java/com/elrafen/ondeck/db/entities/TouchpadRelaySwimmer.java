/*
 * Maps one relay leg to a row of the touchpad_relay_swimmer table, linking a swimmer identity and
 * an entry by foreign key and holding the leg's position and progression. The static column specs
 * define the schema once for the class; each instance binds its own property objects to those
 * specs. The overrides hand the shared column list, name array and joined property array back to
 * the persistence layer. The indexes on swimmerID and entryID back lookups of legs by swimmer or
 * by entry.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.properties.ProgressionMobile;
import com.elrafen.ondeck.db.properties.ProgressionProperty;
import com.elrafen.ondeck.db.spec.ProgressionColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

@Indexes({@Index(columnNames="swimmerID"), @Index(columnNames="entryID")})
public class TouchpadRelaySwimmer extends ManagedRemoteObject<TouchpadRelaySwimmer> {
    public static final String TABLE_NAME = "touchpad_relay_swimmer";
    public static final IntColumnSpec<TouchpadRelaySwimmer> POSITION = new IntColumnSpec<TouchpadRelaySwimmer>("position");
    public static final ProgressionColumnSpec<TouchpadRelaySwimmer> PROGRESSION = new ProgressionColumnSpec<TouchpadRelaySwimmer>("progression");
    public static final FKColumnSpec<TouchpadRelaySwimmer, SwimmerIdentity> SWIMMER = new FKColumnSpec<TouchpadRelaySwimmer, SwimmerIdentity>("swimmerID", TouchpadRelaySwimmer.class, SwimmerIdentity.class);
    public static final FKColumnSpec<TouchpadRelaySwimmer, TouchpadEntry> ENTRY = new FKColumnSpec<TouchpadRelaySwimmer, TouchpadEntry>("entryID", TouchpadRelaySwimmer.class, TouchpadEntry.class);

    // Inherited ManagedRemoteObject columns come first, then these four. columnNames is built from
    // this list, so it must stay declared below it, because static fields initialize in textual
    // order.
    public final static ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, POSITION, SWIMMER, ENTRY, PROGRESSION);
    public final static String[] columnNames = initializeColumnNames(columns);

    public final IntProperty<TouchpadRelaySwimmer> position = new IntProperty<TouchpadRelaySwimmer>(this, POSITION);
    public final ProgressionProperty<TouchpadRelaySwimmer> progression = new ProgressionProperty<TouchpadRelaySwimmer>(this, PROGRESSION);
    public final FKProperty<TouchpadRelaySwimmer, SwimmerIdentity> swimmer = new FKProperty<TouchpadRelaySwimmer, SwimmerIdentity>(this, SWIMMER);
    public final FKProperty<TouchpadRelaySwimmer, TouchpadEntry> entry = new FKProperty<TouchpadRelaySwimmer, TouchpadEntry>(this, ENTRY);

    public TouchpadRelaySwimmer() {}

    // The swimmer link is resolved by DBID through the given POM, while the entry link is set
    // straight from its id with no POM. The short position widens to int when stored.
    public TouchpadRelaySwimmer(POM pom, int dbid, long swimmerIdentityDBID, short position, ProgressionMobile progression, long entryid) {
        this.dbid.set(dbid);
        this.swimmer.setByDBID(pom, swimmerIdentityDBID);
        this.position.set(position);
        this.progression.set(progression);
        this.entry.setByID(entryid);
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
    public TouchpadRelaySwimmer makeTemplate() {
        // Returns a blank instance with no key or values, the kind of template object that POM
        // queries such as getAll take as their first argument.
        return new TouchpadRelaySwimmer();
    }

    @Override
    protected void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // Base properties come first, followed by the four declared here, so every column in the
        // list above has a matching property.
        return joinedProperties(super.getProperties(), position, swimmer, entry, progression);
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        // Returns null rather than an empty list, so a caller walking XML children must treat null
        // as having none.
        return null;
    }
}
