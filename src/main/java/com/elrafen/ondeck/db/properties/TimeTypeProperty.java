/*
 * Holds a TimeType on a managed object, stored as its integer code. It shares the cursor,
 * bulk-array and XML paths of the other enum properties, adds setFromTUCode for raw codes, and
 * formats result-row values as the constant's name. Unlike those properties, set accepts null, and
 * an unset value becomes SQL NULL.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.spec.TimeTypeColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class TimeTypeProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T> {
    private TimeType value = null;

    public TimeTypeProperty(T target, TimeTypeColumnSpec<T> spec) {
        super(target, spec);

        if (spec.hasDefaultValue()) {
            value = (TimeType) spec.getDefaultValue();
        }
    }

    /**
     * Unknown codes map to None, so setFromTUCode(1) stores None and never leaves the value null.
     */
    public void setFromTUCode(int val) {
        set(TimeType.toTimeType(val));
    }

    public void set(TimeType newValue) {
        // There is no null check, so passing null clears a stored value and still notifies the
        // target.
        if (value != newValue) {
            value = newValue;
            target.propertyChanged(columnSpec);
        }
    }

    public TimeType get() {
        return value;
    }

    public boolean equals(TimeType status) {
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

    @Override
    public Object allocateColumnArray(int rowCount) {
        return new int[rowCount];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
        final int[] data = (int[]) columnArray;
        data[row] = c.getInt(columnIndex);
    }

    @Override
    public void applyRowToManagedObject(ManagedObject<?> managedObject, Object data, int row) {
        final int[] arr = (int[]) data;
        set(TimeType.toTimeType(arr[row]));
    }

    @Override
    public Object getObject() {
        return isNull() ? null : get();
    }

    /**
     * The text comes from the row rather than from this property's field; super.getFormattedValue
     * may return either the enum or its raw Integer code, both are turned into a name, and
     * anything else, or a source that is not a ManagedResultRow, shows as None.
     */
    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        String s;
        if (data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow) data;
            Object obj = super.getFormattedValue(row, r);
            TimeType timeType = TimeType.None;
            if (obj instanceof TimeType) {
                timeType = (TimeType) obj;
            } else if (obj instanceof Integer) {
                timeType = TimeType.toTimeType((Integer) obj);
            }

            s = timeType.name();
        } else {
            s = TimeType.None.name();
        }

        return s;
    }

    @Override
    public String getSQLValue() {
        // Returns Java null for an unset value, where the sibling enum properties substitute a
        // default code.
        return isNull() ? null : (Integer
                .toString(get().getCode()));
    }

    @Override
    public void setFromProperty(ManagedObjectProperty<?> otherProperty) {
        if (otherProperty instanceof TimeTypeProperty) {
            value = ((TimeTypeProperty<?>) otherProperty).value;
        }
    }

    @Override
    public void setValueFromString(POM pom, String value) {
        // Assigns without calling set, so the target is not notified; a code such as 7 parses and
        // becomes None.
        this.value = TimeType.toTimeType(Integer.parseInt(value));
    }

    @Override
    public String getAsXMLAttribute(POM pom) {
        // A null value is written with the None code.
        return IntProperty
                .getAsXMLAttribute(columnSpec.getName(), (isNull() ? TimeType.None : get()).getCode());
    }

    /**
     * Goes through toTimeType and set, so an unknown stored code becomes None and a change is
     * reported to the target.
     */
    @Override
    public void setFromCursor(Cursor c) {
        int idx = columnSpec.getColumnIndex();

        set(TimeType.toTimeType(c.getInt(idx)));
    }

    /**
     * Binds the code as a string parameter and casts it back to INTEGER in SQL, so the comparison
     * is numeric; val must not be null.
     */
    public MatchCriteria equalCriteria(TimeType val) {
        return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)",
                getMatchColumnName()), Integer.toString(val.getCode()));
    }
}
