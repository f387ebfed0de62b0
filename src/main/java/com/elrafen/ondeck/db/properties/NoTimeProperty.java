/*
 * Stores one NoTime enum value for a managed object's column, which the database holds as a short
 * numeric code converted with NoTime.fromTUCode and toTUCode. set() and setFromCursor report real
 * changes to the target through propertyChanged, while setFromProperty and setValueFromString
 * assign silently. Bulk loading fills a short[] with copyColumnFromCursor and converts each slot
 * in applyRowToManagedObject. Text input is read with NoTime.fromShortName rather than as the
 * numeric code.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.constants.NoTime;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.spec.NoTimeColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class NoTimeProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{

	private NoTime value = null;
	
	public NoTimeProperty(T target, NoTimeColumnSpec<T> columnSpec) {
		super(target, columnSpec);
		if (columnSpec.hasDefaultValue()) {
			this.value = (NoTime) columnSpec.getDefaultValue();
		}
	}
	
	/**
	 * Sets this property to the given value.
	 * @param value The new value.
	 */
	public void set(NoTime value)
	{
		// Reference comparison is enough for enum constants; assigning the same value again, or
		// null over null, raises no propertyChanged.
		if( this.value != value )
		{
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}
	
	/**
	 * Retrieves the value of this property.
	 * @return The NoTime value.
	 */
	public NoTime get()
	{
		return value;
	}

	public boolean equals(NoTime value)
	{
		return get()==value;
	}

	@Override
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

	/**
	 * Nothing is cached, since the enum value is held directly.
	 */
	@Override
	public void clearCachedData()
	{
	}

	@Override
	public Object allocateColumnArray(int numRows)
	{
		return new short[numRows];
	}
	
	@Override
	public void copyColumnFromCursor(Cursor cursor, int arrayIndex, int columnIndex, Object columnArray)
	{
		short[] data = (short[])columnArray;
		data[arrayIndex] = cursor.getShort(columnIndex);
	}
	
	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object arrayObject, int arrayIndex)
	{
		short[] arr = (short[])arrayObject;
		set(NoTime.fromTUCode(arr[arrayIndex]));
	}
	
	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}
	
	@Override
	public Object getFormattedValue(FieldDataSource source, I18N localization)
	{
		// For a result row, the raw column number read by the superclass becomes a NoTime and is
		// returned as its text; any other source gets the NoTime.UNSET constant itself, not a
		// string.
		if (source instanceof ManagedResultRow) {
			ManagedResultRow row = (ManagedResultRow)source;
			Number code = (Number)super.getFormattedValue(row, localization);
			NoTime noTime = NoTime.fromTUCode(code.shortValue());
			return noTime.toString();
		}
		return NoTime.UNSET;
	}
	
	@Override
	public String getSQLValue()
	{
		return isNull() ? null : Integer.toString(get().toTUCode());
	}
	
	@Override
	public void setFromProperty(ManagedObjectProperty<?> srcProperty)
	{
		if( srcProperty instanceof NoTimeProperty )
			this.value = ((NoTimeProperty<?>)srcProperty).value;
	}
	
	@Override
	public void setValueFromString(POM pom, String code)
	{
		// Reads a short name, not the numeric code that the SQL and XML forms use, and raises no
		// propertyChanged.
		this.value = NoTime.fromShortName(code);
	}
	
	@Override 
	public String getAsXMLAttribute(POM pom)
	{
		// Writes the same numeric code that getSQLValue produces, through IntProperty's shared
		// attribute formatter.
		return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().toTUCode());
	}

	@Override
	public void setFromCursor(Cursor cursor)
	{
		int columnIndex = this.columnSpec.getColumnIndex();
		set(NoTime.fromTUCode(cursor.getShort(columnIndex)));
	}
	
	public MatchCriteria equalCriteria(NoTime val)
	{
		// Builds "column = CAST(? AS INTEGER)" and passes the code as a string argument, which the
		// SQL cast turns back into an integer for the comparison.
		return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()), Integer.toString(val.toTUCode()));
	}

}
