/*
 * Stores a TeamLocation enum on a managed object and maps it to and from an integer column. Values
 * arrive one row at a time through setFromCursor, or in bulk: allocateColumnArray makes an int
 * array, copyColumnFromCursor fills one slot per row, and applyRowToManagedObject later turns a
 * slot back into an enum through TeamLocation.toStatus. The query helpers convert enum values to
 * their integer codes to build equality, IN and NOT IN filters on this column.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.MatchInCriteria;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.spec.TeamLocationColumnSpec;

public class TeamLocationProperty<T extends ManagedObject<T>>
        extends ManagedObjectProperty<T>
{
    /**
     * Null until a spec default or a row is applied; isNull, toString, getObject and getSQLValue
     * all branch on this field.
     */
    private TeamLocation value = null;

    public TeamLocationProperty(T target,
            TeamLocationColumnSpec<T> spec)
    {
        super(target, spec);

        // The field is seeded only when the spec declares a default, so a property without one
        // starts out null.
        if (spec.hasDefaultValue())
            value = (TeamLocation) spec.getDefaultValue();
    }

    public void set(TeamLocation newStatus)
    {
        // Null is ignored, so once a value is set this method cannot clear it; the same constant
        // is also skipped, so the target is told only about real changes.
        if ((newStatus != null) && (value != newStatus))
        {
            value = newStatus;
            target.propertyChanged(getColumnSpec());
        }
    }

    public TeamLocation get()
    {
        return value;
    }

    /**
     * Compares by identity, which for enum constants is the same as equality; passing null returns
     * true only while no value is set.
     */
    public boolean equals(TeamLocation status)
    {
        return get() == status;
    }

    public String toString()
    {
        return isNull() ? "(null)" : get().name();
    }

    public boolean hasDefaultValue()
    {
        return columnSpec.hasDefaultValue();
    }

    @Override
    public boolean isNull()
    {
        return value == null;
    }

    @Override
    public void clearCachedData()
    {

    }

    public MatchCriteria equalCriteria(TeamLocation status)
    {
        return super.equalCriteria(status.getCode());
    }

    /**
     * Builds an IN filter from the codes of the given constants; notInCriteria passes true for the
     * final flag instead of false.
     */
    public MatchCriteria subsetCriteria(TeamLocation... stati)
    {
        final int[] values = new int[stati.length];

        for (int i = 0; i < stati.length; i++)
            values[i] = stati[i].getCode();

        return new MatchInCriteria(target.getTableName(),
                columnSpec.getName(), values, false);
    }

    @Override
    public Object allocateColumnArray(int rowCount)
    {
        return new int[rowCount];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex,
            Object columnArray)
    {
        final int[] data = (int[]) columnArray;
        data[row] = c.getInt(columnIndex);
    }

    /**
     * Second half of the bulk load: reads the code that copyColumnFromCursor stored for this row
     * and goes through set, so the target is notified when the value changes.
     */
    @Override
    public void applyRowToManagedObject(ManagedObject<?> managedObject,
            Object data, int row)
    {
        final int[] arr = (int[]) data;
        set(TeamLocation.toStatus(arr[row]));
    }

    @Override
    public Object getObject()
    {
        return isNull() ? null : get();
    }

    public MatchCriteria notInCriteria(TeamLocation... stati)
    {
        final int[] values = new int[stati.length];

        for (int i = 0; i < stati.length; i++)
            values[i] = stati[i].getCode();

        return new MatchInCriteria(target.getTableName(),
                columnSpec.getName(), values, true);
    }

    @Override
    public String getSQLValue()
    {
        // A null value is written as the Invalid code rather than SQL NULL, so the column always
        // receives an integer.
        return isNull() ? Integer.toString(TeamLocation.Invalid.getCode()) : (Integer
                .toString(get().getCode()));
    }

    @Override
    public void setFromProperty(ManagedObjectProperty<?> otherProperty)
    {
        if (otherProperty instanceof TeamLocationProperty)
        {
            // Copies the other property's field directly, bypassing set, so no change notification
            // is sent and a null value is copied too.
            value = ((TeamLocationProperty<?>) otherProperty).value;
        }
    }

    @Override
    public void setValueFromString(POM pom, String value)
    {
        // Parses the text as a decimal code and assigns it without notifying the target; text that
        // is not a number makes Integer.parseInt throw NumberFormatException.
        this.value = TeamLocation.toStatus(Integer.parseInt(value));
    }

    @Override
    public String getAsXMLAttribute(POM pom)
    {
        return IntProperty
                .getAsXMLAttribute(columnSpec.getName(), get().getCode());
    }

    @Override
    public void setFromCursor(Cursor c)
    {
        // Reads the column at the index fixed in the spec rather than looking it up by name.
        int idx = columnSpec.getColumnIndex();

        set(TeamLocation.toStatus(c.getInt(idx)));
    }

}
