/*
 * Maps one swimmer's result in one individual event: foreign keys to the event and the swimmer,
 * plus points, position, best time and course. Both foreign keys carry a not-null validator, so
 * every result must name an event and a swimmer. OMRIndEvent's results relation and its team
 * filter reach results through these keys.
 */
package com.elrafen.ondeck.meetdb.entities;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.PointsProperty;
import com.elrafen.db.properties.PositionProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.ArrayList;

public class OMRIndResult extends ManagedObject<OMRIndResult> implements FieldDataSource {

    public static final String TABLE_NAME = "omr_indresult";
    /**
     * OMRIndEvent.results is keyed on this spec, so an event gathers its results by matching
     * event_id.
     */
    public static final FKColumnSpec<OMRIndResult,OMRIndEvent> EVENTID =
            new FKColumnSpec<>("event_id",OMRIndResult.class,OMRIndEvent.class, NotNullValidator.validator);
    public static final FKColumnSpec<OMRIndResult,OMRSwimmer> SWIMMERID =
            new FKColumnSpec<>("swimmer_id",OMRIndResult.class,OMRSwimmer.class, NotNullValidator.validator);
    public static final IntColumnSpec<OMRIndResult> POINTS = new IntColumnSpec<>("points");
    public static final IntColumnSpec<OMRIndResult> POSITION = new IntColumnSpec<>("position");
    public static final IntColumnSpec<OMRIndResult> BESTTIME = new IntColumnSpec<>("best_time");
    public static final CourseColumnSpec<OMRIndResult> COURSE = new CourseColumnSpec<>("course");

    /**
     * Inherited remote-object columns come first, then event, swimmer, points, position, best time
     * and course. getProperties lists the properties in this same order.
     */
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,EVENTID,SWIMMERID,
                                                                        POINTS,POSITION,BESTTIME,COURSE);
    public static final String[] columnNames = initializeColumnNames(columns);

    /**
     * The team filter in OMRIndEvent matches this property against the event's id and joins to
     * swimmers through the swimmer property below.
     */
    public final FKProperty<OMRIndResult, OMRIndEvent> event = new FKProperty<>(this,EVENTID);
    public final FKProperty<OMRIndResult,OMRSwimmer> swimmer = new FKProperty<>(this,SWIMMERID);
    public final PointsProperty<OMRIndResult> points = new PointsProperty<>(this,POINTS);
    public final PositionProperty<OMRIndResult> position = new PositionProperty<>(this,POSITION);
    public final IntProperty<OMRIndResult> besttime = new  IntProperty<>(this,BESTTIME);
    public final CourseProperty<OMRIndResult> course = new CourseProperty<>(this, COURSE);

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
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(),event,swimmer,points,position,besttime,course);
    }

    @Override
    public OMRIndResult makeTemplate() {
        return new OMRIndResult();
    }

    @Override
    protected void clearCachedData() {

    }
}
