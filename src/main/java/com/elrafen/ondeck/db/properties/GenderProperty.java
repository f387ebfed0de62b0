/*
 * Stores a Gender constant in an integer column of a managed object using its system code. Text
 * input is reduced to its first character by toGender, while integers from cursors and bulk arrays
 * go through Gender.toGender. The value is written out as the system code in SQL, XML and
 * criteria, and as a localized abbreviation when displayed from a result row. equals is overridden
 * to compare against either a Gender or another GenderProperty.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.constants.Gender;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class GenderProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
    private Gender value = null;
    
    public GenderProperty(T obj, GenderColumnSpec<T> spec)
    {
        super(obj, spec);
        if (spec.hasDefaultValue()) {
        	this.value = (Gender)spec.getDefaultValue();
        }
    }
    
    public void set(String genderString)
    {
    	Gender g = toGender(genderString);
    	set(g);
    }
    
    /**
     * Only the first character counts, case-insensitively: "Female" gives 'f', so Female; "1"
     * gives Male; null, "" or "x" give Mixed. The result is therefore never null.
     */
    public static Gender toGender(String genderString)
    {
    	Gender gender = null;
    	
    	if (genderString == null || genderString.length() < 1)
    		gender = Gender.Mixed;
    	else {
    		Character v = genderString.substring(0, 1).toLowerCase().charAt(0);
    		
    		switch(v)
        	{
   			case 'b':
   			case 'm':
   			case '1':
   				gender = Gender.Male;
   				break;
   			
   			case 'f':
   			case 'g':
   			case '2':
   				gender = Gender.Female;
   				break;
   				
   			default:
   				gender = Gender.Mixed;
   				break;
        	}
    	}
    	
    	return gender;
    }
    
    /**
     * Stores any value, null included, and notifies the owner only when it differs from the
     * current one.
     */
    public void set(Gender value)
    {
        if(this.value != value)
        {
            this.value = value;
            target.propertyChanged(columnSpec);
        }
    }
    
    public Gender get()
    {
        return value;
    }

	/**
	 * Gender constants are compared by identity against the held value, and two GenderProperty
	 * objects are equal when they hold the same constant; anything else, including null, is
	 * unequal.
	 */
	@Override
    public boolean equals(Object obj)
	{
		boolean rv;
		if(obj instanceof Gender)
		{
			Gender b = (Gender)obj;
			rv = b == value;
		}
		else if(obj instanceof GenderProperty<?>)
		{
			@SuppressWarnings("unchecked")
			GenderProperty<T> b = (GenderProperty<T>)obj;
			rv = b.value == this.value;
		}
		else
		{
			rv = false;
		}
		return rv;
	}

    @Override
    public String toString()
    {
    	return isNull() 
    		 ? "(null)"
    		 : get().name();
    }

    public boolean hasDefaultValue() {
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
        // Nothing to do.
    }
    
	@Override
	public Object allocateColumnArray(int size)
	{
		return new int[size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
	{
		int[] data = (int[])columnArray;
		data[row] = c.getInt(columnIndex);
	}

	/**
	 * The int stored by copyColumnFromCursor is turned back into a Gender and assigned through
	 * set.
	 */
	@Override
	public void applyRowToManagedObject(ManagedObject<?> p, Object data, int row)
	{
		int[] arr = (int[])data;
		set(Gender.toGender(arr[row]));
	}

	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}

	@Override
	public Object getFormattedValue(FieldDataSource data, I18N r)
	{
	    // Only result rows are read; the column object may already be a Gender, which is returned
	    // as is, or an Integer code, which becomes its localized adult abbreviation.
	    if(data instanceof ManagedResultRow)
		{
	        ManagedResultRow row = (ManagedResultRow)data;
			int col = row.getColumnIndex(this);
			Object code = row.getObject(col);
			if((code instanceof Gender))
			{
				return (Gender)code;
			}
            else if(code instanceof Integer)
			{
                Gender rv = Gender.toGender((Integer)code);
				if(rv != null)
				{
					return rv.toLocalizedAdultAbbreviation();
		    	}
			}
		}
		// Reached for any other data source, for a code that toGender cannot map, or for any other
		// object type.
		return r.getUnknown();
	}

    /**
     * A null value is written as the system code of Mixed.
     */
    @Override
    public String getSQLValue()
    {
        return isNull()
               ? Integer.toString(Gender.Mixed.getSysCode())
               : Integer.toString(get().getSysCode());
    }

    /**
     * Copies the field without calling propertyChanged; any other property type leaves the value
     * unchanged.
     */
    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop)
    {
        if(prop instanceof GenderProperty)
        {
            value = ((GenderProperty)prop).value;
        }
    }

    /**
     * Uses the string rules of toGender, so unknown or empty text becomes Mixed; the owner is not
     * notified.
     */
    @Override
    public void setValueFromString(POM em_, String value_)
    {
        value = toGender(value_);
    }

    /**
     * Writes name="code" with the system code as a decimal integer.
     */
    @Override
    public String getAsXMLAttribute(POM em)
    {
        return String.format("%s=\"%d\"",
                             columnSpec.getName(),
                             get().getSysCode());
    }

    @Override
    public void setFromCursor(Cursor c)
    {
        int idx = columnSpec.getColumnIndex();
        set(Gender.toGender(c.getInt(idx)));
    }
    /**
     * Matches the column against the system code, which the database casts back from text to an
     * integer.
     */
    public MatchCriteria equalCriteria(Gender val)
    {
        return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()),
                                 Integer.toString(val.getSysCode()));
    }
}
