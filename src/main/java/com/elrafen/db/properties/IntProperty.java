/*
 * Holds one int column value for a managed object and turns it into SQL, XML and aggregate
 * expressions. Integer.MIN_VALUE stands for null. Changes go through setWithoutChangeEvent, which
 * validates and reports whether the value moved, and set adds the change event on the owning
 * object. Rows can arrive one at a time from a cursor, or in bulk as an int array filled by
 * copyColumnFromCursor and applied per row. The sum, min and sumTimesDouble builders return
 * pseudo-properties whose SQL aggregates this column.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.psuedo.DoubleFunction;
import com.elrafen.db.properties.psuedo.IntAggregate;
import com.elrafen.db.properties.psuedo.IntFunction;
import com.elrafen.db.spec.IntColumnSpec;

import java.util.Locale;

public class IntProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
	/**
	 * Integer.MIN_VALUE marks null, so that number itself can't be stored as a real value.
	 */
	private int value;
	/**
	 * Cursor column index cached by readRaw; -1 means not looked up yet.
	 */
	private int rawIdx = -1;

	public IntProperty(T obj, IntColumnSpec<T> spec)
	{
		super(obj, spec);

		// Support a hard coded default only.  Do we really need
		// to resolve a default instance if user has a dynamic default
		// defined?  Definately skip that step here.
		value = Integer.MIN_VALUE;

		if (spec.hasDefaultValue())
		{
			// The default is cast straight to Integer, so the spec's default must be an Integer.
			value = (Integer) spec.getDefaultValue();
		}
	}

	public void set(int value)
	{
	    if (setWithoutChangeEvent(value))
        {
            target.propertyChanged(columnSpec);
        }
	}

	public boolean setWithoutChangeEvent(int value)
	{
	    boolean changed = false;
        // A value that fails validation or equals the current one is dropped and false is
        // returned.
        if (columnSpec.validate(value) && this.value != value)
        {
            changed = true;
            this.value = value;
        }
        return changed;
	}

	public int get()
	{
		return value;
	}

	/**
	 * TODO rectify related IntProperty objects with the same value?
	 */
	public boolean equals(Object obj)
	{
		boolean equal = true;
		if (obj instanceof Number)
		{
			// Numbers compare through intValue, so a Long of 4294967301 counts as equal to 5; two
			// null properties compare equal.
			if (value != ((Number) obj).intValue())
			{
				equal = false;
			}
		}
		else if (obj instanceof IntProperty)
		{
			IntProperty<?> other = (IntProperty<?>) obj;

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
		return isNull() ? "(null)" : Integer.toString(value);
	}

	public boolean hasDefaultValue()
	{
		return columnSpec.hasDefaultValue();
	}

	public boolean isNull()
	{
		return value == Integer.MIN_VALUE;
	}

	@Override
	public void clearCachedData()
	{
	}

	public int readRaw(Cursor srcRow)
	{
		// The index is found once by fully qualified name and reused, so later cursors must list
		// the column at the same position.
		if (rawIdx == -1)
		{
			rawIdx = srcRow.getColumnIndex(getFullyQualifiedColumnName());
		}

		return srcRow.getInt(rawIdx);
	}

	@Override
	public Object allocateColumnArray(int size)
	{
	    return new int[size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
	{
		int[] data = (int[]) columnArray;

		data[row] = c.getInt(columnIndex);
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object data, int row)
	{
		// Applied through set, so each row value is validated and raises a change event when it
		// differs.
		int[] arr = (int[]) data;

		set(arr[row]);
	}

	public IntAggregate distinctSum()
	{
		// For table lap and column time this gives "sum(DISTINCT lap.time)", counting repeated
		// values once.
		return new IntAggregate(target.getTableName(), "sum(DISTINCT " + target.getTableName() + "." + columnSpec.getName() + ")");
	}

	public IntAggregate sum()
	{
        return new IntAggregate(target.getTableName(), "sum(" + target.getTableName() + "." + columnSpec.getName() + ")");
	}

	public IntProperty<?> min()
	{
		IntProperty<?> property;
		// A function column's expression ends in " AS alias"; the part before it is wrapped, so
		// "count(x) AS n" becomes "min(count(x)) AS n_min".
		if(isFunctionColumn()) {
			String currentExpression = getExpression().substring(0, getExpression().indexOf(" AS "));
			final String alias = getAliasName() + "_min";
			property = new IntFunction(getTarget(), alias) {

				@Override
				public boolean isAggregateColumn()
				{
					return true;
				}

				@Override
				public String getExpression()
				{
					return String.format("min(%s) AS %s"
							, currentExpression
							, alias);
				}
			};
		}
		else
			property = new IntAggregate(target.getTableName(), "min(" + target.getTableName() + "." + columnSpec.getName() + ")");

		return property;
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
	            // The multiplier is rendered with %f, which is six decimals in Locale.US,
	            // for example 0.5 becomes 0.500000.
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

	@Override
	public Object getObject()
	{
	    return isNull() ? null : new Integer(get());
	}

	@Override
	public String getSQLValue()
	{
	    return isNull() ? null : Integer.toString(get());
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop)
	{
		// Unlike a raw copy, this goes through set, so validation and the change event apply.
		if (prop instanceof IntProperty)
		{
			set(((IntProperty<?>) prop).value);
		}
	}

	@Override
	public void setValueFromString(POM em, String value)
	{
		set(Integer.parseInt(value));
	}

	@Override
	public String getAsXMLAttribute(POM em)
	{
		// A null value is written as its marker, giving name="-2147483648".
		return getAsXMLAttribute(columnSpec.getName(), get());
	}

	public static String getAsXMLAttribute(String name, int value)
	{
		return String.format("%s=\"%d\"", name, value);
	}

	@Override
	public void setFromCursor(Cursor c)
	{
		// Reads the cell directly, with no validation and no change event.
		int idx = columnSpec.getColumnIndex();

		value = c.getInt(idx);
	}
}
