/*
 * Stores one ProgressionMobile value for a managed object's column, held in the database as a
 * short code read with ProgressionMobile.toProgression and written with getCode. set() and
 * setFromCursor report real changes to the target through propertyChanged, while setFromProperty
 * and setValueFromString assign silently. Bulk loading fills a short[] with copyColumnFromCursor
 * and converts each slot in applyRowToManagedObject. Codes with no matching constant load as
 * Prelim, so a number read from the database always yields a constant.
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
import com.elrafen.ondeck.db.spec.ProgressionColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class ProgressionProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{

	private ProgressionMobile value = null;
	
	public ProgressionProperty(T target, ProgressionColumnSpec<T> columnSpec) {
		super(target, columnSpec);
		if (columnSpec.hasDefaultValue()) {
			this.value = (ProgressionMobile) columnSpec.getDefaultValue();
		}
	}
	
	/**
	 * Sets this property to the given value.
	 * @param value The new value.
	 */
	public void set(ProgressionMobile value)
	{
		// Only a different constant raises propertyChanged; setting the current value again does
		// nothing.
		if( this.value != value )
		{
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}
	
	/**
	 * Retrieves the value of this property.
	 * @return The Progression value.
	 */
	public ProgressionMobile get()
	{
		return value;
	}

	public boolean equals(ProgressionMobile value)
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
		set(ProgressionMobile.toProgression(arr[arrayIndex]));
	}
	
	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}
	
	@Override
	public Object getFormattedValue(FieldDataSource source, I18N localization)
	{
		// For a result row, the raw code read by the superclass is mapped to a constant and shown
		// as its localized name, e.g. code 4 gives the I18N swim-off label; any other source gets
		// the Prelim constant itself, not text.
		if (source instanceof ManagedResultRow) {
			ManagedResultRow row = (ManagedResultRow)source;
			Number code = (Number)super.getFormattedValue(row, localization);
			ProgressionMobile progression = ProgressionMobile.toProgression(code.shortValue());
			return progression.getProgressionName(localization);
		}
		return ProgressionMobile.Prelim;
	}
	
	@Override
	public String getSQLValue()
	{
		return isNull() ? null : Integer.toString(get().getCode());
	}
	
	@Override
	public void setFromProperty(ManagedObjectProperty<?> srcProperty)
	{
		if( srcProperty instanceof ProgressionProperty )
			this.value = ((ProgressionProperty<?>)srcProperty).value;
	}
	
	@Override
	public void setValueFromString(POM pom, String code)
	{
		// Expects the numeric code, not a letter: "2" parses, while "F" makes Short.valueOf throw
		// NumberFormatException.
		short val = Short.valueOf(code);
		this.value = ProgressionMobile.toProgression(val);
	}
	
	@Override 
	public String getAsXMLAttribute(POM pom)
	{
		// An unset property writes no attribute.
		if( isNull() )
			return "";
		return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().getCode());
	}

	@Override
	public void setFromCursor(Cursor cursor)
	{
		int columnIndex = this.columnSpec.getColumnIndex();
		set(ProgressionMobile.toProgression(cursor.getShort(columnIndex)));		
	}
	
	public MatchCriteria equalCriteria(ProgressionMobile val)
	{
		// Binds the code as a string and casts it to INTEGER in SQL, giving "column = CAST(? AS
		// INTEGER)".
		return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()), Integer.toString(val.getCode()));
	}	

}
