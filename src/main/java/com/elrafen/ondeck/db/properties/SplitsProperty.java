/*
 * Holds a database column of comma-separated integers for a managed object. It keeps the stored
 * text and parses it into an int array on demand, caching that array until the text changes. set()
 * validates against the column spec and notifies the target, while setFromCursor and
 * setValueFromString store text unchecked and without notice. Bulk loading allocates a String[],
 * copies one cell per row, then applies each cell through set(). SQL output is rebuilt from the
 * parsed numbers, while XML and formatted output use the stored text.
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

public class SplitsProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
	
	private String value = null;
		
	/**
	 * Parsed form of value; null means not yet parsed, and empty text is never cached.
	 */
	private int[] cachedData = null;
		
	public SplitsProperty(T target, IntegerCSVColumnSpec<T> columnSpec) {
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
		// Rejected text is only logged at SEVERE; nothing changes and no listener is told.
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
	 * Zero entries are left out, e.g. {100, 0, 250} becomes "100,250"; the result then passes
	 * through the validating set(String).
	 */
	public void set(int[] hsecValues) {
		StringBuilder out = new StringBuilder();
		for( int i = 0; i < hsecValues.length; i++ ) {
			if (hsecValues[i] != 0) {
				out.append(hsecValues[i]);
				if (i + 1 < hsecValues.length) {
					out.append(",");
				}
			}
		}
		
		set(out.toString());
	}
		
	/**
	 * Retrieves the value of this property.
	 * @return The parsed values, or an empty array if unset.
	 */
	public int[] get()
	{
		// On a cache miss, "100,250" splits into {100, 250} via Integer.parseInt, and that array
		// is stored and returned itself on later calls. Empty or null text returns a fresh empty
		// array, and a token such as "1.5" makes parseInt throw NumberFormatException.
		int[] data;
		
		if( cachedData != null )
			data = cachedData;
		
		else if ( value == null || value.length() == 0)
			data = new int[0];
		
		else 
		{
			String[] arr = value.split(",");
			cachedData = new int[arr.length];
			for (int i = 0; i < arr.length; i++) {
				cachedData[i] = Integer.parseInt(arr[i]);
			}
			data = cachedData;
		}
		
		return data;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		
		// Compares stored text only: two unset properties are equal, and a String argument is
		// compared with the text directly.
		if( obj instanceof SplitsProperty )
		{
			SplitsProperty<?> b = (SplitsProperty<?>)obj;
			if (b.value == null) {
				isEqual = (b.value == value);
			} else {
				isEqual = b.value.equals(value);
			}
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
		// Routes the row through set(), so loaded text is validated and reported through
		// propertyChanged.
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
        // Rebuilds from the parsed ints, so leading zeros in the text, as in "050", are dropped on
        // write.
        int[] ivals = get();
        String s;
        
        if( ivals == null )
            s = null;
        
        else
        {
            String[] values = new String[ivals.length];
            for( int i = 0; i < ivals.length; i++ )
                values[i] = Integer.toString(ivals[i]);
            
            s = StringUtil.join(values, ",");
        }
        
        return s;
	}
	
	@Override
	public void setFromProperty(ManagedObjectProperty<?> srcProperty)
	{
		// Copies only the text; cachedData is cleared so get() parses the copied value.
		if( srcProperty instanceof SplitsProperty )
		{
			this.value = ((SplitsProperty<?>)srcProperty).value;
			cachedData = null;
		}
	}
	
	@Override
	public void setValueFromString(POM pom, String value)
	{
		target.clearCache();
		// Skips validation and change notification.
		this.value = value;
	}
	
	@Override 
	public String getAsXMLAttribute(POM pom)
	{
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
		// Cursor text is stored unchecked, so malformed text fails only when get() later parses
		// it.
		setValueFromString(null, cursor.getString(columnIndex));
	}

}
