/*
 * Stores one Stroke enum value for a managed object's column. The value is read from the database
 * as an int narrowed to short for Stroke.fromTUCode, and written with Stroke.toCode. set(),
 * setFromTUCode and setFromCursor report real changes through propertyChanged, while
 * setFromProperty and setValueFromString assign silently. Bulk loading fills an int[] with
 * copyColumnFromCursor and converts each slot in applyRowToManagedObject. Display text comes from
 * Stroke.getStrokeName, which is told whether the owning object is a relay event.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.constants.Stroke;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class StrokeProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{

	private Stroke value = null;
	
	public StrokeProperty(T target, StrokeColumnSpec<T> columnSpec) {
		super(target, columnSpec);
		if (columnSpec.hasDefaultValue()) {
			this.value = (Stroke) columnSpec.getDefaultValue();
		}
	}
	
	/**
	 * The int is cast to short, so only its low 16 bits reach fromTUCode.
	 */
	public void setFromTUCode (int code)
	{
		set(Stroke.fromTUCode((short)code));
	}
	
	/**
	 * Sets this property to the given value.
	 * @param value The new value.
	 */
	public void set(Stroke value)
	{
		// Only a different constant raises propertyChanged.
		if( this.value != value )
		{
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}
	
	/**
	 * Retrieves the value of this property.
	 * @return The Stroke value.
	 */
	public Stroke get()
	{
		return value;
	}

	public boolean equals(Stroke value)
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

	@Override
	public void clearCachedData()
	{
	}

	@Override
	public Object allocateColumnArray(int numRows)
	{
		return new int[numRows];
	}
	
	@Override
	public void copyColumnFromCursor(Cursor cursor, int arrayIndex, int columnIndex, Object columnArray)
	{
		int[] data = (int[])columnArray;
		data[arrayIndex] = cursor.getInt(columnIndex);
	}
	
	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object arrayObject, int arrayIndex)
	{
		int[] arr = (int[])arrayObject;
		set(Stroke.fromTUCode((short)arr[arrayIndex]));
	}
	
	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}
	
	@Override
	public Object getFormattedValue(FieldDataSource source, I18N localization)
	{
		// The relay flag comes from this property's own target when that target is an IEvent, even
		// when the value shown comes from a result row; otherwise the name is asked for with
		// false.
		ManagedObject<?> target = this.getTarget();
		boolean isRelay = false;
		if(target instanceof IEvent) {
			IEvent evt = (IEvent) target;
			isRelay = evt.getIsRelay();
		}
		
		if (source instanceof ManagedResultRow) {
			ManagedResultRow row = (ManagedResultRow) source;
			// The superclass may return a Stroke or a number; any other result, including null, is
			// shown as Free.
			Object obj = super.getFormattedValue(row, localization);
			Stroke stroke = Stroke.Free;
			if (obj instanceof Stroke) {
				stroke =  (Stroke)obj;
			}
			else if (obj instanceof Integer) {
				stroke = Stroke.fromTUCode(((Integer)obj).shortValue());
			}
			else if (obj instanceof Number) {
				stroke = Stroke.fromTUCode(((Number)obj).shortValue());
			}
			return stroke.getStrokeName(isRelay);
		}
		// Sources other than a result row show this property's stroke, or Free when unset.
		return (isNull() ? Stroke.Free : get()).getStrokeName(isRelay);
	}
	
	@Override
	public String getSQLValue()
	{
		// Uses the enum's toCode(), the same code that getAsXMLAttribute and equalCriteria
		// produce.
		return isNull() ? null : Integer.toString(get().toCode());
	}
	
	@Override
	public void setFromProperty(ManagedObjectProperty<?> srcProperty)
	{
		if( srcProperty instanceof StrokeProperty )
			this.value = ((StrokeProperty<?>)srcProperty).value;
	}
	
	@Override
	public void setValueFromString(POM pom, String value)
	{
		// A null string leaves the value unchanged; other text must parse as a short, or
		// Short.parseShort throws NumberFormatException, and no propertyChanged is raised.
		if( value != null )
			this.value = Stroke.fromTUCode(Short.parseShort(value));
	}
	
	@Override 
	public String getAsXMLAttribute(POM pom)
	{
		return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().toCode());
	}

	@Override
	public void setFromCursor(Cursor cursor)
	{
		int columnIndex = this.columnSpec.getColumnIndex();
		set(Stroke.fromTUCode((short)cursor.getInt(columnIndex)));
	}
	
	public MatchCriteria equalCriteria(Stroke val)
	{
		// Compares the column with the code, bound as a string and cast to INTEGER in SQL.
		return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()), Integer.toString(val.toCode()));
	}
}
