/*
 * Holds a database column of comma-separated whole numbers for a managed object. It keeps the
 * stored text and parses it into a long array on demand, caching that array until the text
 * changes. set() checks text against the column spec and reports changes to the target through
 * propertyChanged, while setFromCursor and setValueFromString store text unchecked and without
 * notice. Bulk loading runs allocateColumnArray, then copyColumnFromCursor once per row, then
 * applyRowToManagedObject, which passes each row's text through set(). SQL output is rebuilt from
 * the parsed numbers, while XML and formatted output use the stored text.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.util.XMLUtil;

import java.util.logging.Level;

public class LongArrayProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
	
	private String value = null;
		
	/**
	 * Parsed form of value, filled by get() only for non-empty text; set(String), setFromProperty
	 * and clearCachedData reset it to null, while setValueFromString calls target.clearCache()
	 * instead of resetting it here.
	 */
	private long[] cachedData = null;
		
	public LongArrayProperty(T target, IntegerCSVColumnSpec<T> columnSpec) {
		super(target, columnSpec);
		if (columnSpec.hasDefaultValue()) {
			this.value = (String) columnSpec.getDefaultValue();
		}
	}
	
	/**
	 * Sets this property to the given value.
	 * @param csv The new comma-separated value.
	 */
	public void set(String csv)
	{
		// Rejected text is only logged at SEVERE; value, cache and listeners stay as they were.
		if( !columnSpec.validate(csv) )
			log.log(Level.SEVERE, target.getTableName() + "." + columnSpec.getName() + " - Invalid value: " + csv);
		
		else
		{
			this.value = csv;
			target.propertyChanged(columnSpec);

			cachedData = null;
		}
	}
	
	/**
	 * Joins the numbers with commas and no spaces, e.g. {7, 42, -3} gives "7,42,-3", and an empty
	 * array gives an empty string; either result then goes through the validating set(String).
	 */
	public void set(long[] values) {
		StringBuilder out = new StringBuilder();
		for( int i = 0; i < values.length; i++ )
		{
			out.append(values[i]);
			if (i + 1 < values.length)
				out.append(",");
		}
		
		set(out.toString());
	}
		
	/**
	 * Retrieves the value of this property.
	 * @return The parsed values, or an empty array if unset.
	 */
	public long[] get()
	{
		// Parses only on a cache miss: "3,15" splits into two tokens read with Long.parseLong,
		// giving {3, 15}, which is kept and returned itself, not a copy, until the text changes.
		// Empty or null text yields a new empty array on each call and is never cached. A token
		// that isn't a plain number, such as " 15" with a space, makes parseLong throw
		// NumberFormatException.
		long[] data;
		
		if( cachedData != null )
			data = cachedData;
		
		else if (value == null || value.length() == 0)
			data = new long[0];
		
		else
		{
			String[] arr = value.split(",");
			cachedData = new long[arr.length];
			for (int i = 0; i < arr.length; i++)
				cachedData[i] = Long.parseLong(arr[i]);
			
			data = cachedData;
		}
		
		return data;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		
		// Equal when the other property holds the same text, with two null texts counting as
		// equal, or when obj is a String equal to the text; the parsed arrays are not compared.
		if( obj instanceof LongArrayProperty )
		{
			LongArrayProperty<?> b = (LongArrayProperty<?>)obj;
			if (b.value == null)
				isEqual = (b.value == value);
			
			else
				isEqual = b.value.equals(value);
		}
		
		else if( obj instanceof String )
			isEqual = obj.equals(value);
		
		return isEqual;
	}
	
	@Override
	public String toString()
	{
		return isNull() ? "(null)" : value;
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
		cachedData = null;
	}

	@Override
	public Object allocateColumnArray(int numRows)
	{
		return new String[numRows];
	}
	
	@Override
	public void copyColumnFromCursor(Cursor cursor, int arrayIndex, int columnIndex, Object columnArray)
	{
		String[] data = (String[])columnArray;
		data[arrayIndex] = cursor.getString(columnIndex);
	}
	
	@Override
	public void applyRowToManagedObject(ManagedObject<?> managedObject, Object arrayObject, int arrayIndex)
	{
		// Routes the row through set(), so bulk-loaded text is validated and raises
		// propertyChanged, unlike setFromCursor.
		String[] arr = (String[])arrayObject;
		set(arr[arrayIndex]);
	}
	
	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}
	
	@Override
	public String getSQLValue()
	{
        // Rebuilds the text from the parsed numbers, so stored text "03,15" is written as "3,15".
        long[] ivals = get();
        String s;
        
        if( ivals == null )
            s = null;
        
        else
        {
            String[] values = new String[ivals.length];
            for( int i = 0; i < ivals.length; i++ )
                values[i] = Long.toString(ivals[i]);
            
            s = StringUtil.join(values, ",");
        }
        
        return s;
	}
	
	@Override
	public void setFromProperty(ManagedObjectProperty<?> srcProperty)
	{
		// Copies only the text and drops the parsed array, so the next get() parses the new text.
		if( srcProperty instanceof LongArrayProperty )
		{
			this.value = ((LongArrayProperty<?>)srcProperty).value;
			cachedData = null;
		}
	}
	
	@Override
	public void setValueFromString(POM pom, String value)
	{
		target.clearCache();
		// Bypasses validation and change notification.
		this.value = value;
	}
	
	@Override 
	public String getAsXMLAttribute(POM pom)
	{
		// Produces name="text", with the stored text XML-escaped.
		return String.format("%s=\"%s\"", columnSpec.getName(), XMLUtil.escapeXml(this.value));
	}

	public CharSequence getFormattedValue(I18N i18n)
	{
		return this.value;
	}
	
	@Override
	public void setFromCursor(Cursor cursor)
	{
		int columnIndex = this.columnSpec.getColumnIndex();
		// Takes the unchecked path, so a malformed cell surfaces only later, when get() parses it.
		setValueFromString(null, cursor.getString(columnIndex));
	}

}
