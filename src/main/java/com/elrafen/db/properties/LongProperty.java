/*
 * Holds one long column value for a managed object and turns it into SQL, XML and aggregate
 * expressions. Long.MIN_VALUE stands for null. set validates through setWithoutChangeEvent and
 * then notifies the owning object only when the value actually changed. Bulk loads fill a long
 * array with copyColumnFromCursor and apply each row through set, while setFromCursor writes the
 * field directly.
 */
package com.elrafen.db.properties;

import java.util.Locale;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.psuedo.DoubleFunction;
import com.elrafen.db.spec.LongColumnSpec;

public class LongProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
	/**
	 * Long.MIN_VALUE marks null; isNull, getObject and getSQLValue all test for it.
	 */
	private long value;
	private int rawIdx = -1;

	public LongProperty(T obj, LongColumnSpec<T> spec)
	{
		super(obj, spec);

		// Support a hard coded default only.  Do we really need
		// to resolve a default instance if user has a dynamic default
		// defined?  Definitely skip that step here.
		value = Long.MIN_VALUE;

		if (spec.hasDefaultValue())
		{
			// The default must be a Long, since it is cast directly rather than through Number.
			value = (Long) spec.getDefaultValue();
		}
	}

	public void set(long value)
	{
	    if (setWithoutChangeEvent(value))
	    {
	        target.propertyChanged(columnSpec);
	    }
	}

	public boolean setWithoutChangeEvent(long value)
	{
	    boolean changed = false;

        // Returns true only when the new value passed validation and differed from the stored one.
        if (columnSpec.validate(value) && this.value != value)
        {
            changed = true;
            this.value = value;
        }
        return changed;
	}

	public long get()
	{
		return value;
	}

	/**
	 * TODO rectify related LongProperty objects with the same value?
	 */
	public boolean equals(Object obj)
	{
		boolean equal = true;
		// Number arguments compare by longValue, so Integer 7 equals a stored 7L; two null
		// properties are equal.
		if (obj instanceof Number)
		{
			if (value != ((Number) obj).longValue())
			{
				equal = false;
			}
		}
		else if (obj instanceof LongProperty)
		{
			LongProperty<?> other = (LongProperty<?>) obj;

			if (other.value != value)
			{
				equal = false;
			}
		}
		else
		{
			equal = false;
		}
		return equal;
	}

	public String toString()
	{
		return isNull() ? "(null)" : Long.toString(value);
	}

	public boolean hasDefaultValue()
	{
		return columnSpec.hasDefaultValue();
	}

	public boolean isNull()
	{
		return value == Long.MIN_VALUE;
	}

	@Override
	public void clearCachedData()
	{
	}

	public long readRaw(Cursor srcRow)
	{
	    // The first cursor fixes the column index for every later call.
	    if (rawIdx == -1)
	    {
	        rawIdx = srcRow.getColumnIndex(getFullyQualifiedColumnName());
	    }
	    return srcRow.getLong(rawIdx);
	}

	@Override
	public Object allocateColumnArray(int size)
	{
	    return new long[size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
	{
		long[] data = (long[]) columnArray;

		data[row] = c.getLong(columnIndex);
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object data, int row)
	{
		// Goes through set, so a loaded value that differs from the current one raises a change
		// event.
		long[] arr = (long[]) data;

		set(arr[row]);
	}

	@Override
	public Object getObject()
	{
	    return isNull() ? null : new Long(get());
	}

	@Override
	public String getSQLValue()
	{
	    return isNull() ? null : Long.toString(get());
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop)
	{
		// Values from other property types are ignored; a matching one is validated and raises an
		// event as in set.
		if (prop instanceof LongProperty)
		{
			set(((LongProperty<?>) prop).value);
		}
	}

	@Override
	public void setValueFromString(POM em, String value)
	{
		set(Long.parseLong(value));
	}

	@Override
	public String getAsXMLAttribute(POM em)
	{
		// No null check, so a null value appears as its marker Long.MIN_VALUE in the attribute.
		return String.format("%s=\"%d\"", columnSpec.getName(), get());
	}

	@Override
	public void setFromCursor(Cursor c)
	{
		// Stores the cursor value as is, skipping validation and change events.
		int idx = columnSpec.getColumnIndex();

		value = c.getLong(idx);
	}

	public DoubleFunction sumTimesDouble(String alias, final double value)
	{
	    final String table = getTableName();
	    final String columnName = columnSpec.getName();

	    return new DoubleFunction(this, alias)
	    {
	        @Override
            public String getExpression()
	        {
	            // %f writes six decimals in Locale.US, for example 2.0 becomes 2.000000.
	            return String.format(Locale.US, "(sum(%s.%s)*%f) AS %s"
	            					, table
	            					, columnName
	            					, value
	            					, alias);
	        }

	        @Override
	        public boolean isAggregateColumn()
	        {
	            return true;
	        }
	    };
	}
}
