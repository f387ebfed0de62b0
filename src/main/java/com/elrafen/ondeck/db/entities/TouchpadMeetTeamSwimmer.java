/*
 * Records, for one touchpad meet, that a swimmer identity takes part for a touchpad team, with a
 * flag saying whether the swimmer is unattached. The row lives in the touchpad_meet_team_swimmer
 * table and holds three foreign keys and the flag. TouchpadMeet loads these rows by meet and
 * deletes them along with the meet. Its join helper goes through the swimmer and team keys to list
 * the swimmers on one team.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class TouchpadMeetTeamSwimmer extends ManagedRemoteObject<TouchpadMeetTeamSwimmer> {
    /**
     * Kept private, unlike in the other entities, and reached only through getTableName.
     */
    private static final String TABLE_NAME = "touchpad_meet_team_swimmer";

    public static final FKColumnSpec<TouchpadMeetTeamSwimmer, TouchpadMeet> MEET = new FKColumnSpec<TouchpadMeetTeamSwimmer, TouchpadMeet>("meetID", TouchpadMeetTeamSwimmer.class, TouchpadMeet.class);
    public static final FKColumnSpec<TouchpadMeetTeamSwimmer, SwimmerIdentity> SWIMMER = new FKColumnSpec<TouchpadMeetTeamSwimmer, SwimmerIdentity>("swimmerID", TouchpadMeetTeamSwimmer.class, SwimmerIdentity.class);
    public static final FKColumnSpec<TouchpadMeetTeamSwimmer, TouchpadTeam> TEAM = new FKColumnSpec<TouchpadMeetTeamSwimmer, TouchpadTeam>("teamID", TouchpadMeetTeamSwimmer.class, TouchpadTeam.class);
    /**
     * UNATTACHED passes true as its spec's second argument, where the foreign-key specs pass class
     * pairs.
     */
    public static final BooleanColumnSpec<TouchpadMeetTeamSwimmer> UNATTACHED = new BooleanColumnSpec<TouchpadMeetTeamSwimmer>("unattached", true);
    /**
     * UNATTACHED is declared as a column here, and getProperties lists the unattached
     * property.
     */
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, MEET, SWIMMER, TEAM, UNATTACHED);
    public static final String[] columnNames = initializeColumnNames(columns);

    /**
     * The fields are declared in a different order from `columns`; getProperties lists them in
     * column order.
     */
    public final FKProperty<TouchpadMeetTeamSwimmer, TouchpadTeam> team = new FKProperty<TouchpadMeetTeamSwimmer, TouchpadTeam>(this, TEAM);
    public final FKProperty<TouchpadMeetTeamSwimmer, SwimmerIdentity> swimmer = new FKProperty<TouchpadMeetTeamSwimmer, SwimmerIdentity>(this, SWIMMER);
    public final FKProperty<TouchpadMeetTeamSwimmer, TouchpadMeet> meet = new FKProperty<TouchpadMeetTeamSwimmer, TouchpadMeet>(this, MEET);
    public final BooleanProperty<TouchpadMeetTeamSwimmer> unattached = new BooleanProperty<TouchpadMeetTeamSwimmer>(this, UNATTACHED);

    public TouchpadMeetTeamSwimmer() {

    }

    /**
     * Needs the entity manager because every foreign key is set from a DB id through setByDBID;
     * teamID arrives as an int, while the meet and swimmer ids are long.
     */
    public TouchpadMeetTeamSwimmer(POM em, int id, long meetID, long swimmerID, int teamID, boolean isUnattached) {
        this.dbid.set(id);
        this.meet.setByDBID(em, meetID);
        this.team.setByDBID(em, teamID);
        this.swimmer.setByDBID(em, swimmerID);
        this.meet.setByDBID(em, meetID);
        this.unattached.set(isUnattached);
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
    public TouchpadMeetTeamSwimmer makeTemplate() {
        return new TouchpadMeetTeamSwimmer();
    }

    @Override
    protected void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // The properties are listed in the same order as the column list above.
        return joinedProperties(super.getProperties(), meet, swimmer, team, unattached);
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        // Returns null: this link row streams no XML children.
        return null;
    }

}
