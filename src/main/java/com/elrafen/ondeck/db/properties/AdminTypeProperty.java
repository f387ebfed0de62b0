/*
 * Keeps an AdminType enum value for a managed object and stores it as its integer code. Loading
 * from cursors or bulk int arrays goes through AdminType.toAdminType and set, so those changes
 * reach the owner's propertyChanged. Output as SQL text, XML and query criteria uses getCode(),
 * and a null value is written as the NotAnAdmin code.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.MatchInCriteria;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.spec.AdminTypeColumnSpec;

public class AdminTypeProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
    /**
     * Null until a spec default or a later assignment provides a value.
     */
    private AdminType value = null;
    
    public AdminTypeProperty(T obj, AdminTypeColumnSpec<T> spec)
    {
        super(obj, spec);
        if (spec.hasDefaultValue()) {
        	this.value = (AdminType)spec.getDefaultValue();
        }
    }

    /**
     * Null is ignored, and a repeated constant triggers no propertyChanged.
     */
    public void set(AdminType value)
    {
        if(value != null && this.value != value)
        {
            this.value = value;
            target.propertyChanged(columnSpec);
        }
    }
    
    public AdminType get()
    {
        return value;
    }

    public boolean equals(AdminType value)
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
	 * Compares the column against the constant's integer code.
	 */
	public MatchCriteria equalCriteria(AdminType s)
	{
		return super.equalCriteria(s.getCode());
	}

    /**
     * Builds an int array of codes in argument order; an empty argument list gives an empty array.
     * The final flag is false.
     */
    public MatchCriteria subsetCriteria(AdminType... types)
    {
    	int[] values = new int[types.length];
    	for(int i = 0; i < types.length; i++)
    	{
    		values[i] = types[i].getCode();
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

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
	{
		int[] data = (int[])columnArray;
		data[row] = c.getInt(columnIndex);
	}

	/**
	 * Converts the int that copyColumnFromCursor stored for this row, and assigns it through set
	 * so the owner is notified.
	 */
	@Override
	public void applyRowToManagedObject(ManagedObject<?> p, Object data, int row)
	{
		int[] arr = (int[])data;
		set(AdminType.toAdminType(arr[row]));
	}

	@Override
	public Object getObject()
	{
		return isNull() ? null : get();
	}

    /**
     * When no value is held, the NotAnAdmin code is written, the same constant User's column spec
     * uses as its default.
     */
    @Override
    public String getSQLValue()
    {
        return isNull()
               ? Integer.toString(AdminType.NotAnAdmin.getCode())
               : Integer.toString(get().getCode());
    }

    /**
     * Direct field copy with no propertyChanged call; other property types leave the value
     * unchanged.
     */
    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop)
    {
        if(prop instanceof AdminTypeProperty)
        {
            value = ((AdminTypeProperty)prop).value;
        }
    }

    /**
     * Parses the text as a decimal code; the field is assigned without notifying the owner.
     */
    @Override
    public void setValueFromString(POM em_, String value_)
    {
        value = AdminType.toAdminType(Integer.parseInt(value_));
    }

    @Override
    public String getAsXMLAttribute(POM em)
    {
        return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().getCode());
    }

    @Override
    public void setFromCursor(Cursor c)
    {
        int idx = columnSpec.getColumnIndex();
        set(AdminType.toAdminType(c.getInt(idx)));
    }
}
