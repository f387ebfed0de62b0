/*
 * Combines six columns of a result row (time, distance, stroke, course, relay flag and time type)
 * into one ResultTime for display. getCompositeColumns tells the query layer which member columns
 * to select, with the course swapped for a constant expression for the chosen course, and
 * getFormattedValue later reads those members back from each ManagedResultRow. The composite holds
 * no data of its own, so its bulk-load hooks do nothing.
 */
package com.elrafen.ondeck.db.properties.pseudo;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.psuedo.CourseFunction;
import com.elrafen.db.properties.psuedo.IntFunction;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.properties.StrokeProperty;
import com.elrafen.ondeck.db.properties.TimeType;
import com.elrafen.ondeck.db.properties.TimeTypeProperty;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.ArrayList;
import java.util.Collection;

public class ResultTimeComposite extends IntFunction {
    /**
     * Filled on the first getCompositeColumns call and reused on later calls.
     */
    public final ArrayList<ManagedObjectProperty<?>> compositeColumns = new ArrayList<>(2);
    public final IntProperty<?> timeColumn;
    public final IntProperty<?> distanceColumn;
    public final StrokeProperty<?> strokeColumn;
    public final CourseProperty<?> courseColumn;
    public final BooleanProperty<?> isRelay;
    public final TimeTypeProperty<?> timeType;

    /**
     * Positions of the member columns in the result row, where -1 means not yet looked up; all six
     * are resolved on the first formatted row and kept, so every later row must share that column
     * layout.
     */
    private int tmIdx = -1;
    private int courseIdx = -1;
    private int distanceIdx = -1;
    private int strokeIdx = -1;
    private int isRelayIdx = -1;
    private int timeTypeIdx = -1;

    // Selects a fixed course code as a constant column.
    private static final class CourseExpression extends CourseFunction {
        private Course course;

        public CourseExpression(CourseProperty<?> obj, Course value, String alias) {
            super(obj, alias);
            course = value;
        }

        @Override
        public String getExpression() {
            // Emits the course's TU code as an integer literal under the alias, so every row
            // reports that course whatever the stored course column holds.
            return String.format("%d AS %s", course.toTUCode(), getAliasName());
        }

        @Override
        public boolean isSameTableColumn(ManagedObjectProperty p) {
            // Treats two columns as the same when their aliases match, without comparing tables.
            return getAliasName().equals(p.getAliasName());
        }

        @Override
        public boolean equals(Object obj) {
            // Two expressions are equal when they select the same course, whatever their alias or
            // wrapped property.
            return (obj instanceof CourseExpression) && course == ((CourseExpression) obj).course;
        }
    }

    public ResultTimeComposite(ManagedObject<?> target,
            String asName,
            IntProperty<?> tmprop,
            IntProperty<?> distance,
            StrokeProperty<?> strokeProp,
            CourseProperty<?> courseProp,
            final Course selectCourse,
            BooleanProperty<?> isRelay,
            TimeTypeProperty<?> timeType) {
        super(target, asName);
        this.timeColumn = tmprop;
        this.distanceColumn = distance;
        this.strokeColumn = strokeProp;
        // The course property is wrapped, so the query selects selectCourse's code as
        // ussresult_constant_course instead of the stored course.
        this.courseColumn = new CourseExpression(courseProp, selectCourse, "ussresult_constant_course");
        this.isRelay = isRelay;
        this.timeType = timeType;
    }

    @Override
    public String getExpression() {
        // No SQL of its own; the values come from the member columns listed by
        // getCompositeColumns.
        return null;
    }

    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        Object o;
        if (data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow) data;
            // Only tmIdx is tested, but the same block assigns all six indices, so one check
            // covers them all.
            if (tmIdx == -1) {
                tmIdx = row.getColumnIndex(timeColumn);
                distanceIdx = row.getColumnIndex(distanceColumn);
                strokeIdx = row.getColumnIndex(strokeColumn);
                courseIdx = row.getColumnIndex(courseColumn);
                isRelayIdx = row.getColumnIndex(this.isRelay);
                timeTypeIdx = row.getColumnIndex(timeType);
            }

            // A null relay flag counts as false, while the other five columns are cast straight to
            // Integer, so a null in any of them throws.
            boolean isRelay = false;
            Object isRelayObj = row.getObject(isRelayIdx);
            if (isRelayObj != null) {
                isRelay = (Boolean) isRelayObj;
            }
            // The stroke code is narrowed with shortValue for Stroke.fromTUCode, and the time type
            // goes through toTimeType, so an unknown code becomes None.
            o = new ResultTime(((Integer) row.getObject(tmIdx)).intValue(), ((Integer) row.getObject(distanceIdx)).intValue(),
                    Stroke.fromTUCode(((Integer) row.getObject(strokeIdx)).shortValue()), Course.fromTUCode(((Integer) row.getObject(courseIdx)).intValue()),
                    isRelay, TimeType.toTimeType(((Integer) row.getObject(timeTypeIdx)).intValue()));
        } else {
            // Rows of any other kind produce a marker string rather than a ResultTime.
            o = "(bad data source)";
        }
        return o;
    }

    @Override
    public Object allocateColumnArray(int rowCount) {
        // The composite has no storage of its own, so there is no array to allocate and the two
        // copy hooks that follow do nothing.
        return null;
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
    }

    @Override
    public void applyRowToManagedObject(ManagedObject managedObject, Object data, int row) {

    }

    @Override
    public Object getObject() {
        // Returns a fixed label rather than a value, since the composite itself stores none.
        return "time";
    }

    @Override
    public boolean isCompositeColumn() {
        return true;
    }

    @Override
    public Collection<? extends ManagedObjectProperty<?>> getCompositeColumns() {
        // Indices are later looked up by property rather than by position in this list, so
        // getFormattedValue does not depend on this order.
        if (compositeColumns.size() == 0) {
            compositeColumns.add(timeColumn);
            compositeColumns.add(strokeColumn);
            compositeColumns.add(courseColumn);
            compositeColumns.add(distanceColumn);
            compositeColumns.add(isRelay);
            compositeColumns.add(timeType);
        }

        return compositeColumns;
    }
}
