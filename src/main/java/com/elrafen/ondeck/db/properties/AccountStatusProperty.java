/*
 * Maps an AccountStatusMobile enum value onto an integer database column of a managed object.
 * Values move in from cursors, strings, other properties or bulk-loaded int column arrays, and go
 * out as SQL text, XML attributes and query criteria, always through the constant's getCode() and
 * AccountStatusMobile.toStatus. Only set and the cursor-based loaders report changes to the owning
 * object through propertyChanged.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.MatchInCriteria;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.spec.AccountStatusColumnSpec;

public class AccountStatusProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
    /**
     * Stays null unless the spec has a default or a value is later assigned.
     */
    private AccountStatusMobile value = null;
    
    public AccountStatusProperty(T obj, AccountStatusColumnSpec<T> spec)
    {
        super(obj, spec);
        if (spec.hasDefaultValue()) {
        	this.value = (AccountStatusMobile)spec.getDefaultValue();
        }
    }

    /**
     * Null arguments are ignored, so set cannot clear the value; assigning the constant already
     * held does not call propertyChanged.
     */
    public void set(AccountStatusMobile value)
    {
        if(value != null && this.value != value)
        {
            this.value = value;
            target.propertyChanged(getColumnSpec());
        }
    }
    
    public AccountStatusMobile get()
    {
        return value;
    }

    public boolean equals(AccountStatusMobile value)
    {
        return get() == value;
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
    
	/**
	 * Matches on the integer code, not on the enum name.
	 */
	public MatchCriteria equalCriteria(AccountStatusMobile s)
	{
		return super.equalCriteria(s.getCode());
	}

    /**
     * Each status becomes its code in order, so passing two statuses gives a two-element int
     * array; false is the final MatchInCriteria flag, the one notInCriteria sets to true.
     */
    public MatchCriteria subsetCriteria(AccountStatusMobile... stati)
    {
    	int[] values = new int[stati.length];
    	for(int i = 0; i < stati.length; i++)
    	{
    		values[i] = stati[i].getCode();
    	}
    	return new MatchInCriteria(target.getTableName(),
								   columnSpec.getName(),
								   values, false);
    }

	@Override
	public Object allocateColumnArray(int size)
	{
		return new int[size];
	}

	/**
	 * Bulk loading fills one int per row here, and applyRowToManagedObject later turns that int
	 * back into a status with toStatus.
	 */
	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
	{
		int[] data = (int[])columnArray;
		data[row] = c.getInt(columnIndex);
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> p, Object data, int row)
	{
		int[] arr = (int[])data;
		set(AccountStatusMobile.toStatus(arr[row]));
	}

	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}

	public MatchCriteria notInCriteria(AccountStatusMobile... stati)
	{
    	int[] values = new int[stati.length];
    	for(int i = 0; i < stati.length; i++)
    	{
    		values[i] = stati[i].getCode();
    	}
    	return new MatchInCriteria(target.getTableName(),
								   columnSpec.getName(),
								   values, true);
	}

    /**
     * A null value is written as the code of CANCELLED_HIDDEN rather than as SQL NULL.
     */
    @Override
    public String getSQLValue()
    {
        return isNull()
               ? Integer.toString(AccountStatusMobile.CANCELLED_HIDDEN.getCode())
               : Integer.toString(get().getCode());
    }

    /**
     * Copies the field directly, so unlike set it does not call propertyChanged; properties of any
     * other type are ignored.
     */
    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop)
    {
        if(prop instanceof AccountStatusProperty)
        {
            value = ((AccountStatusProperty)prop).value;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text; the field is assigned
     * without calling propertyChanged.
     */
    @Override
    public void setValueFromString(POM em_, String value_)
    {
        value = AccountStatusMobile.toStatus(Integer.parseInt(value_));
    }

    @Override
    public String getAsXMLAttribute(POM em)
    {
        return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().getCode());
    }

    /**
     * Reads the int at the column index stored in the spec, then goes through set, so a change is
     * reported.
     */
    @Override
    public void setFromCursor(Cursor c)
    {
        int idx = columnSpec.getColumnIndex();
        set(AccountStatusMobile.toStatus(c.getInt(idx)));
    }

}
