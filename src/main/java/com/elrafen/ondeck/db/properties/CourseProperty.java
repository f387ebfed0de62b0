/*
 * Stores a Course constant in an integer column using its TU code. Values can come in as TU codes,
 * which are used by cursors, bulk arrays and numeric strings, or as SDIF strings.
 * getFormattedValue renders the course's short name for display, and toString and getCourseName
 * render its SDIF code. Query criteria and SQL output also use the TU code, and SQL output gives
 * null when no course is set.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class CourseProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>
{
	private Course value = null;
	
	public CourseProperty(T obj, CourseColumnSpec<T> spec)
	{
		super(obj, spec);
		if(spec.hasDefaultValue()) {this.value = (Course)spec.getDefaultValue();}
	}
	/**
	 * The int is narrowed to short before lookup, so values outside the short range wrap before
	 * reaching fromTUCode.
	 */
	public void setFromTUCode(int code)
	{
	    set(Course.fromTUCode((short)code));
	}
	public void setFromSDIFCode(String sdifCode)
	{
	    set(Course.fromSDIFCode(sdifCode));
	}
	/**
	 * Unlike the enum properties that ignore null, this set stores null and notifies the owner
	 * whenever the value changes.
	 */
	public void set(Course value)
	{
		if(this.value != value)
		{
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}
	public Course get()
	{
		return value;
	}
	/**
	 * The I18N argument is not used; a missing course shows as "?".
	 */
	public String getCourseName(I18N r)
	{
		return isNull() ? "?" : get().toSDIFCode();
	}
	public boolean equals(Course value)
	{
		return get() == value;
	}
	@Override
	public String toString()
	{
		return isNull() ? "(null)" : get().toSDIFCode();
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
		// nothing to do
	}
	/**
	 * Produces "col = CAST(? AS INTEGER)" with the TU code passed as a string parameter, so the
	 * database casts the text back to an integer.
	 */
	public MatchCriteria equalCriteria(Course val)
	{
	    return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()),
	                             Integer.toString(val.toTUCode()));
	}
    /**
     * Allocate a column array of the correct type for this property.
     */
	@Override
    public Object allocateColumnArray(int size)
	{
	    return new int[size];
	}

	@Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray)
    {
        int[]data = (int[])columnArray;
        data[row] = c.getInt(columnIndex);
    }

	@Override
    public void applyRowToManagedObject(ManagedObject<?> p, Object data, int row)
    {
        int[]arr = (int[])data;
        set(Course.fromTUCode(arr[row]));
    }
    
    @Override
    public Object getObject() {
        return isNull() ? null : get();
    }
    /**
     * Outside a ManagedResultRow this returns the short name of this property's course.
     */
    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r)
    {
        Object o;
        if(data instanceof ManagedResultRow)
        {
            Object obj = super.getFormattedValue(data, r);
            
            if (obj instanceof Course) 
            	obj = (Course)obj;
            else
            	obj = Course.fromTUCode((Integer)obj);
            
            o = ((Course)obj).toShortName();
        }
        else
        {
            o = isNull() ? null : get().toShortName();
        }
        return o;
    }
    
    /**
     * Returns Java null, not a code, when no course is held.
     */
    @Override
    public String getSQLValue()
    {
        return isNull() ? null : Integer.toString(get().toTUCode());
    }
    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop)
    {
        if(prop instanceof CourseProperty)
        {
            value = ((CourseProperty)prop).value;
        }
    }
    /**
     * Text starting with a digit is parsed as a TU code; anything else, including null or empty
     * text, is passed to fromSDIFCode. The field is assigned directly, without propertyChanged.
     */
    @Override
    public void setValueFromString(POM em_, String sdifString)
    {
        if((sdifString != null) && (sdifString.length() > 0) &&
           Character.isDigit(sdifString.charAt(0)))
        {
            value = Course.fromTUCode(Integer.parseInt(sdifString));
        }
        else
        {
            value = Course.fromSDIFCode(sdifString);
        }
    }
    @Override
    public String getAsXMLAttribute(POM em_)
    {
        return IntProperty.getAsXMLAttribute(columnSpec.getName(), get().toTUCode());
    }
    /**
     * Reads the TU code from the spec's column index and assigns it through set.
     */
    @Override
    public void setFromCursor(Cursor c)
    {
        int idx = columnSpec.getColumnIndex();
        set(Course.fromTUCode(c.getInt(idx)));
    }
}
