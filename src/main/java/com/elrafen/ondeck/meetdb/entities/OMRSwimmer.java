/*
 * Maps one swimmer entered in a meet: name, gender, a swimmer id string, age for the event and
 * team code. Name and the swimmer id carry a not-null validator, while team code has none and may
 * be null. The three string values are exposed through trimmed-string properties, and
 * OMRIndEvent's team filter matches swimmers on teamCode.
 */
package com.elrafen.ondeck.meetdb.entities;

import com.elrafen.constants.Gender;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.ArrayList;

public class OMRSwimmer extends ManagedObject<OMRSwimmer> implements FieldDataSource  {
    public static final String TABLE_NAME = "omr_swimmer";
    public static final StringColumnSpec<OMRSwimmer> NAME = new StringColumnSpec<>("swimmer_name", null, NotNullValidator.validator);
    /**
     * Male is passed as the gender spec's second argument, as in OMRIndEvent.
     */
    public static final GenderColumnSpec<OMRSwimmer> GENDER = new GenderColumnSpec<>("gender", Gender.Male);
    public static final StringColumnSpec<OMRSwimmer> ORGSWIMID = new StringColumnSpec<>("org_swimmer_id", null,
                                                                                        NotNullValidator.validator);
    public static final IntColumnSpec<OMRSwimmer> EVENTAGE = new IntColumnSpec<>("event_age");
    public static final StringColumnSpec<OMRSwimmer> TEAMCODE = new StringColumnSpec<>("team_code", null);

    /**
     * In this list team code comes before event age, which differs from the declaration order.
     * getProperties follows this list's order.
     */
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,NAME,GENDER,
                                                                             ORGSWIMID,TEAMCODE,EVENTAGE);
    public static final String[] columnNames = initializeColumnNames(columns);

    public final TrimmedStringProperty<OMRSwimmer> swimmerName = new TrimmedStringProperty<>(this, NAME);
    public final GenderProperty<OMRSwimmer> gender = new  GenderProperty<>(this, GENDER);
    public final TrimmedStringProperty<OMRSwimmer> orgSwimmerId = new TrimmedStringProperty<>(this, ORGSWIMID);
    public final IntProperty<OMRSwimmer> eventAge = new  IntProperty<>(this, EVENTAGE);
    /**
     * OMRIndEvent.getResultsFilteredByTeamCode compares this value for equality with the requested
     * code.
     */
    public final TrimmedStringProperty<OMRSwimmer> teamCode = new TrimmedStringProperty<>(this, TEAMCODE);
    public String getTableName(){
        return TABLE_NAME;
    }

    public String[] getColumnNames(){
        return columnNames;
    }

    public ArrayList<ColumnSpec<?>> getColumnSpecs(){
        return columns;
    }

    public ManagedObjectProperty<?>[] getProperties(){
        return joinedProperties(super.getProperties(), swimmerName, gender,orgSwimmerId, teamCode,
                                eventAge);
    }

    public OMRSwimmer makeTemplate(){
        return new OMRSwimmer();
    }

    /**
     * This class holds no derived data, so there is nothing to clear.
     */
    protected void clearCachedData(){

    }
}
