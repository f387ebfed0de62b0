/*
 * Named remote entity in table "roster" that adds one indexed visible flag, which defaults to
 * true. It acts as a Member attribute: applying it sets the member's roster to this object. It is
 * also a multi-picker item whose selected state is the visible flag itself, so toggling it in a
 * picker changes the stored column. Sorting, picker labels and toString all use the name.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.MultiPickerItem;

import java.util.ArrayList;

/**
 * The index on visible is non-unique because many rosters can share the same visibility value.
 */
@Indexes(
        @Index(columnNames = {"visible"}, unique = false)
)
public class Roster extends NamedRemoteObject<Roster>
        implements EntityAttribute<Member>,
        MultiPickerItem<Roster>
{

    public static final String TABLE_NAME = "roster";
    // New rosters are visible unless the flag is set otherwise.
    public static final BooleanColumnSpec<Roster> VISIBLE = new BooleanColumnSpec<>("visible", true);

    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(NamedRemoteObject.columns,VISIBLE);

    public static final String[] columnNames = initializeColumnNames(columns);
    public final BooleanProperty<Roster> visible;


    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    // visible is final, so each constructor has to create it. The two-argument constructor repeats
    // this after passing dbid and name to the parent.
    public Roster() {
        visible = new BooleanProperty<>(this, VISIBLE);
    }

    public Roster(int dbid, String name) {
        super(dbid, name);
        visible = new BooleanProperty<>(this, VISIBLE);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Roster makeTemplate() {
        return new Roster();
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        // A roster has no nested XML elements. This is reported as null, not as an empty list.
        return null;
    }

    @Override
    public void setOnEntity(Member obj) {
        obj.roster.set(this);
    }

    @Override
    protected void clearCachedData() {

    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    @Override
    public String toString() {
        return name.get();
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), visible);
    }

    @Override
    public int compareTo(Roster r) {
        // Orders by name with case-sensitive String ordering. A null name on either side throws
        // NullPointerException.
        return this.name.get().compareTo(r.name.get());
    }

    @Override
    public String getPickerSectionKey(POM pom, I18N i18n) {
        // Every roster is listed under the same single section, the localized "all rosters" key.
        return i18n.getAllRosters();
    }

    @Override
    public String getPickerItemLabel(POM pom, I18N i18n) {
        return name.get();
    }

    @Override
    public boolean isSelected() {
        // Selection and visibility are the same stored value, so a deselected roster is hidden.
        return visible.get();
    }

    @Override
    public void setSelected(boolean yn) {
        visible.set(yn);
    }

    @Override
    public String getFormattedName(I18N i18n) {
        return i18n.getRoster();
    }
}
