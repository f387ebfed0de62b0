/*
 * Describes one event of a USS meet in the ussevent table: age range, swim date, distance, gender,
 * stroke and a required link to its USSMeet. Results hang off the event through a one-to-many
 * keyed on USSResult.EVENT and marked @CascadeDelete. The non-unique index on ussmeet_id supports
 * loading all events of one meet, the reverse side of USSMeet.events. It extends ManagedObject
 * rather than ManagedRemoteObject and overrides no XML methods.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.properties.StrokeProperty;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;

import java.util.ArrayList;

@Indexes({@Index(unique=false, columnNames = "ussmeet_id")})
public class USSEvent extends ManagedObject<USSEvent> {
    public static final String TABLE_NAME = "ussevent";

    public static final IntColumnSpec<USSEvent> AGE_HIGH = new IntColumnSpec<USSEvent>("ageHigh");
    public static final IntColumnSpec<USSEvent> AGE_LOW = new IntColumnSpec<USSEvent>("ageLow");
    public static final DateColumnSpec<USSEvent> DATE_SWIM = new DateColumnSpec<USSEvent>("dateSwim");
    public static final IntColumnSpec<USSEvent> DISTANCE = new IntColumnSpec<USSEvent>("distance");
    public static final GenderColumnSpec<USSEvent> GENDER = new GenderColumnSpec<USSEvent>("gender", Gender.Mixed);
    // NotNullValidator.validator is attached to this foreign key, so validation requires every
    // event to point at a meet.
    public static final FKColumnSpec<USSEvent, USSMeet> MEET = new FKColumnSpec<USSEvent, USSMeet>("ussmeet_id", USSEvent.class, USSMeet.class, NotNullValidator.validator);
    public static final StrokeColumnSpec<USSEvent> STROKE = new StrokeColumnSpec<USSEvent>("stroke", Stroke.Free);

    // Inherited ManagedObject columns come first, then these seven. results has no column because
    // USSResult rows hold that link.
    public final static ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, AGE_HIGH, AGE_LOW, DATE_SWIM, DISTANCE, GENDER, MEET, STROKE);
    public final static String[] columnNames = initializeColumnNames(columns);

    public final IntProperty<USSEvent> ageHigh = new IntProperty<USSEvent>(this, AGE_HIGH);
    public final IntProperty<USSEvent> ageLow = new IntProperty<USSEvent>(this, AGE_LOW);
    public final DateProperty<USSEvent> dateSwim = new DateProperty<USSEvent>(this, DATE_SWIM);
    public final IntProperty<USSEvent> distance = new IntProperty<USSEvent>(this, DISTANCE);
    public final GenderProperty<USSEvent> gender = new GenderProperty<USSEvent>(this, GENDER);
    public final FKProperty<USSEvent, USSMeet> meet = new FKProperty<USSEvent, USSMeet>(this, MEET);
    @CascadeDelete
    public final OneToMany<USSEvent, USSResult> results = new OneToMany<USSEvent, USSResult>(this, USSResult.EVENT);
    public final StrokeProperty<USSEvent> stroke = new StrokeProperty<USSEvent>(this, STROKE);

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
    public USSEvent makeTemplate() {
        // The class has only the implicit no-arg constructor, so this template starts with every
        // property unset.
        return new USSEvent();
    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // Holds the same seven properties as the columns. results is left out because it is a
        // collection, not a value of this row.
        return joinedProperties(super.getProperties(), ageHigh, ageLow, dateSwim, distance, gender, meet,  stroke);
    }
}
