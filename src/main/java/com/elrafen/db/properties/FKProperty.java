/*
 * Keeps a foreign key as a long row id that points at a record in another table, and builds the
 * SQL join text between the two tables. Long.MIN_VALUE in value stands for SQL NULL throughout.
 * Writes go through setByID, which validates the id and raises a change event on the owning
 * object. Reads of the referenced record come from the column spec and are cached in cachedTarget.
 * The cache is reused only while its id still matches value. Cursor and bulk-array loading store
 * raw ids, and join builders combine the local column with the foreign table's id column.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.TableJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;

import java.util.ArrayList;

/**
 * Handles a pointer from one database table to another.
 */
public class FKProperty<T extends ManagedObject<T>, T2 extends ManagedObject<T2>> extends ManagedObjectProperty<T> implements TableJoin<T,T2>
{
	/**
	 * Referenced row id, or Long.MIN_VALUE when the key is null; every null check compares against
	 * that marker.
	 */
	long value;

	FKColumnSpec<T,T2> columnSpec;
	/**
	 * Last record returned by get(POM, T2); it is valid only while its id equals value, and
	 * clearCachedData drops it.
	 */
	T2 cachedTarget = null;

	public FKProperty(T obj, FKColumnSpec<T,T2> spec)
	{
		super(obj, spec);
		columnSpec = spec;

		// Support a hard coded default only.  Do we really need
		// to resolve a default instance if user has a dynamic default
		// defined?  Definately skip that step here.
		value = Long.MIN_VALUE;

		// The default is read through Number, so any numeric default type is narrowed to long.
		if (spec.hasDefaultValue())
		{
			value = ((Number) spec.getDefaultValue()).longValue();
		}
	}

	public void set(T2 obj)
	{
		// Clearing always raises a change event, even when the key was already null, unlike
		// setByID which skips unchanged values.
		if (obj == null)
		{
			value = Long.MIN_VALUE;
			target.propertyChanged(columnSpec);
		}
		else if (obj.isNewObject())
		{
			// An unsaved object has no usable id to store, so the link is refused rather than
			// stored as a bad key.
			throw new RuntimeException("Attempt to set a FK relation with an unsaved object!");
		}
		else
		{
			setByID(obj.id.get());
		}
	}

	public void setByID(long value)
	{
		// Both checks must pass: a rejected id or the same id leaves value alone and raises no
		// change event.
		if (columnSpec.validate(value) && this.value != value)
		{
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}

	public void setByDBID(POM em, long dbid)
	{
		// Converts the database id into the id that setByID stores, through POM, for the foreign
		// table.
		long id = em.getID(columnSpec.getFKTableName(), dbid);
		setByID(id);
	}

	public T2 get(POM em, T2 defaultValue)
	{
		if (!isNull())
		{
			// The cached record is only trusted when its id equals the stored key; after setByID
			// changes the key, the next call fetches again.
			if (cachedTarget != null && cachedTarget.id.get() == value)
			{
				defaultValue = cachedTarget;
			}
			else
			{
				defaultValue = cachedTarget = columnSpec.getForeignObject(em, target);
			}
		}
		return defaultValue;
	}

	public T2 get(POM em)
	{
		return get(em, null);
	}

	public long get()
	{
		return isNull() ? Long.MIN_VALUE : value;
	}

	public String get(ColumnSpec column, POM em)
	{
		// Reads the named column of the referenced row through POM, with "" when the key is null
		// or the lookup falls back to its default.
		return isNull() ? "" : em.getColumnAsString(columnSpec.getFKTableName(), value, column.getName(), "");
	}

	/**
	 * TODO do we compare by value or by actual record from the foreign table?
	 */
	public boolean equals(Object obj)
	{
		boolean equal = true;

		// Two FKProperty objects compare only by id, so two null keys (both Long.MIN_VALUE) are
		// equal whatever tables they point at.
		if (obj instanceof FKProperty)
		{
			FKProperty<?,?> other = (FKProperty<?,?>) obj;

			if (other.value != value)
			{
				equal = false;
			}
		}
		else if (obj instanceof Number)
		{
			// A null key never equals a number, even Long.MIN_VALUE itself.
			if (isNull())
			{
				equal = false;
			}
			else
			{
				long id = ((Number) obj).longValue();

				if (value != id)
				{
					equal = false;
				}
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

	public FKColumnSpec<T, T2> getFKSpec()
	{
		return columnSpec;
	}

	@Override
	public void clearCachedData()
	{
		cachedTarget = null;
	}

	public String getFullyQualifiedLocalColumnName()
	{
		return target.getTableName() + "." + columnSpec.getName();
	}

	public String getFullyQualifiedForeignColumnName()
	{
		return columnSpec.getFKTableName() + ".id";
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

		// SQL NULL becomes the Long.MIN_VALUE marker so isNull works on the loaded value.
		if (c.isNull(columnIndex))
		{
			data[row] = Long.MIN_VALUE;
		}
		else
		{
			// getLong keeps ids beyond the int range.
			data[row] = c.getLong(columnIndex);
		}
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object data, int row)
	{
		// Goes through setByID, so the loaded id is validated and a change raises an event on the
		// object.
		long[] arr = (long[]) data;

		setByID(arr[row]);
	}

	@Override
	public String getFromClause()
	{
		// For example local table race, column team_id and foreign table team give "team INNER
		// JOIN race ON race.team_id = team.id".
		return String.format("%s INNER JOIN %s ON %s"
			, getFKSpec().getFKTableName()
			, getTableName()
			, getJoinCondition());
	}

	private String getJoinCondition()
	{
		return getFullyQualifiedLocalColumnName() + " = " + getFullyQualifiedForeignColumnName();
	}

	/**
	 * Includes either the OnTarget or FKTarget names.
	 */
	@Override
	public boolean includesTableNamed(String name)
	{
		return getTableName().equalsIgnoreCase(name) ||
				getFKSpec().getFKTableName().equalsIgnoreCase(name);
	}

	public TableJoin<T2, T> reverseLeftJoin()
	{
		// Starts from the foreign table and keeps its rows that no local row points at.
		return new TableJoin<T2,T>()
		{
			@Override
			public String getFromClause()
			{
				return String.format("%s LEFT JOIN %s ON %s"
							, FKProperty.this.getFKSpec().getFKTableName()
							, FKProperty.this.getTableName()
							, FKProperty.this.getJoinCondition());
			}

			@Override
			public boolean includesTableNamed(String name)
			{
				return FKProperty.this.includesTableNamed(name);
			}

			@Override
			public String[] getTableNames()
			{
				return FKProperty.this.getTableNames();
			}
		};
	}

	public TableJoin<T, T2> leftJoin()
	{
		// Starts from the local table and keeps its rows whose key is null or matches no foreign
		// row.
		return new TableJoin<T,T2>()
		{
			@Override
			public String getFromClause()
			{
				return String.format("%s LEFT JOIN %s ON %s"
							, FKProperty.this.getTableName()
							, FKProperty.this.getFKSpec().getFKTableName()
							, FKProperty.this.getJoinCondition());
			}

			@Override
			public boolean includesTableNamed(String name)
			{
				return FKProperty.this.includesTableNamed(name);
			}

			@Override
			public String[] getTableNames()
			{
				return FKProperty.this.getTableNames();
			}
		};
	}

	@Override
	public Object getObject()
	{
	    return isNull() ? null : new Long(get());
	}

	@Override
	public String[] getTableNames()
	{
		return new String[] { getTableName(), getFKSpec().getFKTableName() };
	}

	@Override
	public String getSQLValue()
	{
	    return isNull() ? null : Long.toString(get());
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop)
	{
		// Copies the raw id with no validation and no change event; properties of other types are
		// ignored.
		if (prop instanceof FKProperty)
		{
			this.value = ((FKProperty<?,?>) prop).value;
		}
	}

	@Override
	public void setValueFromString(POM em, String value)
	{
		// A null string leaves the key unchanged; otherwise the text is taken as a database id and
		// converted by setByDBID.
		if (value != null)
		{
			setByDBID(em, Long.parseLong(value));
		}
	}

	@Override
	public String getAsXMLAttribute(POM em)
	{
		// The stored id is turned back into a database id; when that gives Long.MIN_VALUE the
		// attribute is left out entirely.
		long dbid = em.getDBID(columnSpec.getFKTableName(), get());

		return dbid == Long.MIN_VALUE ? "" : String.format("%s=\"%d\"", columnSpec.getName(), dbid);
	}

	@Override
	public void setFromCursor(Cursor c)
	{
		int idx = columnSpec.getColumnIndex();

		if (c.isNull(idx))
		{
			value = Long.MIN_VALUE;
		}
		else
		{
			// Read as in copyColumnFromCursor; no change event is raised.
			value = c.getLong(idx);
		}
	}

	public TableJoin<T2, T> reverseInnerJoin()
	{
	    return new TableJoin<T2,T>()
		{
			@Override
			public String getFromClause()
			{
				return String.format("%s INNER JOIN %s ON %s"
							, FKProperty.this.getFKSpec().getFKTableName()
							, FKProperty.this.getTableName()
							, FKProperty.this.getJoinCondition());
			}

			@Override
			public boolean includesTableNamed(String name)
			{
				return FKProperty.this.includesTableNamed(name);
			}

			@Override
			public String[] getTableNames()
			{
				return FKProperty.this.getTableNames();
			}
		};
	}

	public MatchCriteria equalCriteria(final FKProperty<?,?> manualJoin)
	{
		// Both hooks below do nothing, so the criteria carries no bound values and only compares
		// the two columns, e.g. "race.team_id = result.team_id".
		return new MatchCriteria("")
		{
			@Override
			public void setCondition(String condition)
			{
			}

			@Override
			public void appendTargetValues(ArrayList<String> valueList)
			{
			}

			@Override
			public String getCondition()
			{
				return String.format("%s.%s = %s.%s"
					, FKProperty.this.getTableName(), FKProperty.this.getColumnName()
					, manualJoin.getTableName(), manualJoin.getColumnName());
			}
		};
	}
}
