/*
 * Represents a team in touchpad_team with name, city and state. It owns two one-to-many links, to
 * meet-team-swimmer rows and to the meets it hosts, both marked @CascadeDelete. For sync it writes
 * itself as one empty XML element whose attributes carry the team fields plus a dbVersion that
 * setSyncParameters must have stored first. streamModifiedEditableObjects uses a template object
 * to fetch and stream locally changed rows. equals compares two teams field by field through their
 * property arrays.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

public class TouchpadTeam extends ManagedRemoteObject<TouchpadTeam> {
    public static final String TABLE_NAME = "touchpad_team";

    public static final StringColumnSpec<TouchpadTeam> NAME = new StringColumnSpec<TouchpadTeam>("name");
    public static final StringColumnSpec<TouchpadTeam> CITY = new StringColumnSpec<TouchpadTeam>("city");
    public static final StringColumnSpec<TouchpadTeam> STATE = new StringColumnSpec<TouchpadTeam>("state");

    public final static ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns, NAME , CITY, STATE);
    public final static String[] columnNames = initializeColumnNames(columns);
    /**
     * Not a column: set only by setSyncParameters and read by getXMLAttributes, so it holds the
     * int default 0 until that call.
     */
    private int dbVersion;
    public final StringProperty<TouchpadTeam> name = new StringProperty<TouchpadTeam>(this, NAME);
    public final StringProperty<TouchpadTeam> city = new StringProperty<TouchpadTeam>(this, CITY);
    public final StringProperty<TouchpadTeam> state = new StringProperty<TouchpadTeam>(this, STATE);
    /**
     * Keyed on TouchpadMeetTeamSwimmer.TEAM. Neither link is in getProperties, so neither takes
     * part in equals.
     */
    @CascadeDelete
    public final OneToMany<TouchpadTeam, TouchpadMeetTeamSwimmer> meetSwimmers = new OneToMany<TouchpadTeam, TouchpadMeetTeamSwimmer>(this, TouchpadMeetTeamSwimmer.TEAM);
    /**
     * Keyed on TouchpadMeet.HOST_TEAM, the host team column of each meet.
     */
    @CascadeDelete
    public final OneToMany<TouchpadTeam, TouchpadMeet> hostedMeets = new OneToMany<TouchpadTeam, TouchpadMeet>(this, TouchpadMeet.HOST_TEAM);
    public TouchpadTeam() {
    }

    public TouchpadTeam(long dbid, String nm, String city, String state) {
        this.dbid.set(dbid);
        this.name.set(nm);
        this.city.set(city);
        this.state.set(state);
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
    public TouchpadTeam makeTemplate() {
        return new TouchpadTeam();
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        return null;
    }

    @Override
    public String getXMLAttributes(POM em) {
        // Values are XML-escaped before String.format writes them into the attribute text.
        // platform is always "2".
        return String.format(" dbVersion=\"%d\"", dbVersion) + String.format(" name=\"%s\"", XMLUtil.escapeXml(name.toString())) + String.format(" city=\"%s\"", XMLUtil.escapeXml(city.toString())) + String.format(" state=\"%s\"", XMLUtil.escapeXml(state.toString())) + " platform=\"2\"";
    }

    /**
     * Keeps version for the next getXMLAttributes call; call this before stream so the dbVersion
     * attribute is not 0.
     */
    public void setSyncParameters(int version, String username, String password, boolean sendAllMedia, AdminType adminType) {
        dbVersion = version;
    }

    @Override
    public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
        out.print(getXMLStartTag(em, format, 0));
        out.print(getXMLEndTag(format, 0));
    }

    /**
     * Fetches every row of the template's kind that matches the template's locally-modified
     * criteria, passing null as the third getAll argument. It then streams each row at indent
     * level 1.
     */
    void streamModifiedEditableObjects(PrintWriter out, POM em, boolean format, EditableRemoteObject template) {
        ArrayList<EditableRemoteObject> items = em.getAll(template, new MatchCriteria[] {template.isLocallyModifiedCriteria()}, null);
        for (EditableRemoteObject<?> obj : items)
            obj.stream(out, em, format, 1);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), name, city, state);
    }

    /**
     * For each of its own properties, it scans the other team's properties for the same column
     * spec instance (==) and returns false at the first unequal pair; specs found on one side only
     * are skipped. Example: two teams that differ only in city give false. Any object that is not
     * a TouchpadTeam, null included, also gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TouchpadTeam) {
            ManagedObjectProperty<?>[] myProps = getProperties();
            ManagedObjectProperty<?>[] theirProps = ((TouchpadTeam) obj).getProperties();
            for (ManagedObjectProperty<?> p : myProps) {
                for (ManagedObjectProperty<?> tp : theirProps) {
                    if (tp.getColumnSpec() == p.getColumnSpec())
                        if (!tp.equals(p))
                            return false;
                }
            }
            return true;
        } else {
            return false;
        }

    }
}
