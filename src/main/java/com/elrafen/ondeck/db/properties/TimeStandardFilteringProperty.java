/*
 * Stores a TimeStandardFiltering preference on a managed object as an integer column, using the
 * same row-by-row and bulk-array loading paths as the other enum properties. Codes read from the
 * database are turned back into constants by TimeStandardFiltering.toTimeStandardFilter, and
 * constants are turned into codes for SQL, XML and IN filters.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.MatchInCriteria;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;
import com.elrafen.ondeck.db.spec.TimeStandardFilteringColumnSpec;

public class TimeStandardFilteringProperty<T extends ManagedObject<T>>
        extends ManagedObjectProperty<T> {
    /**
     * Null until a spec default or a row is applied.
     */
    private TimeStandardFiltering value = null;

    public TimeStandardFilteringProperty(T target, TimeStandardFilteringColumnSpec<T> spec) {
        super(target, spec);

        if (spec.hasDefaultValue()) {
            value = (TimeStandardFiltering) spec.getDefaultValue();
        }
    }

    public void set(TimeStandardFiltering newValue) {
        // Null is ignored and an unchanged value is skipped, so propertyChanged fires only when a
        // different constant is stored.
        if ((newValue != null) && (value != newValue)) {
            value = newValue;
            target.propertyChanged(columnSpec);
        }
    }

    public TimeStandardFiltering get() {
        return value;
    }

    public boolean equals(TimeStandardFiltering status) {
        return get() == status;
    }

    public String toString() {
        return isNull() ? "(null)" : get().name();
    }

    public boolean hasDefaultValue() {
        return columnSpec.hasDefaultValue();
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public void clearCachedData() {
    }

    public MatchCriteria equalCriteria(TimeStandardFiltering status) {
        return super.equalCriteria(status.getCode());
    }

    /**
     * Each constant is turned into its code; the false flag makes this a plain IN match.
     */
    public MatchCriteria subsetCriteria(TimeStandardFiltering... stati) {
        final int[] values = new int[stati.length];

        for (int i = 0; i < stati.length; i++) {
            values[i] = stati[i].getCode();
        }

        return new MatchInCriteria(target.getTableName(), columnSpec.getName(), values, false);
    }

    @Override
    public Object allocateColumnArray(int rowCount) {
        return new int[rowCount];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
        final int[] data = (int[]) columnArray;
        data[row] = c.getInt(columnIndex);
    }

    /**
     * Converts the code stored for this row by copyColumnFromCursor and applies it through set, so
     * the target is notified of a change.
     */
    @Override
    public void applyRowToManagedObject(ManagedObject<?> managedObject, Object data, int row) {
        final int[] arr = (int[]) data;
        set(TimeStandardFiltering.toTimeStandardFilter(arr[row]));
    }

    @Override
    public Object getObject() {
        return isNull() ? null : get();
    }

    @Override
    public String getSQLValue() {
        // An unset value is saved as the ShowAllActiveAthletes code rather than SQL NULL.
        return isNull() ? Integer
                .toString(TimeStandardFiltering.ShowAllActiveAthletes
                        .getCode()) : (Integer
                .toString(get().getCode()));
    }

    @Override
    public void setFromProperty(ManagedObjectProperty<?> otherProperty) {
        if (otherProperty instanceof TimeStandardFilteringProperty) {
            // Assigns the other property's field directly: no notification, and a null is copied
            // as is.
            value = ((TimeStandardFilteringProperty<?>) otherProperty).value;
        }
    }

    @Override
    public void setValueFromString(POM pom, String value) {
        // Bypasses set, so the target is not notified; non-numeric text throws
        // NumberFormatException.
        this.value = TimeStandardFiltering.toTimeStandardFilter(Integer.parseInt(value));
    }

    @Override
    public String getAsXMLAttribute(POM pom) {
        return IntProperty
                .getAsXMLAttribute(columnSpec.getName(), get().getCode());
    }

    @Override
    public void setFromCursor(Cursor c) {
        // Uses the spec's fixed column index rather than a lookup by name.
        int idx = columnSpec.getColumnIndex();

        set(TimeStandardFiltering.toTimeStandardFilter(c.getInt(idx)));
    }

}
