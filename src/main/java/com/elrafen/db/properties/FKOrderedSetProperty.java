/*
 * Holds one column whose text is a comma-separated list of integers, kept both as that text and as
 * a lazily parsed int array. Text comes in through set(String), cursor rows and string input,
 * while set(int[]) builds the text from an array; changing the text clears the array so the next
 * get() parses it again. Equality and XML output use the raw text, whereas getSQLValue rebuilds
 * the text from the parsed numbers.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.spec.FKOrderedSetColumnSpec;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.util.XMLUtil;

import java.util.logging.Level;

public class FKOrderedSetProperty<T extends ManagedObject<T>, T2 extends ManagedObject<T2>> extends ManagedObjectProperty<T> {
	Class<T2> foreignClass;
	/**
	 * Never null once set, since set(String) turns null into "".
	 */
	String value = "";
	/**
	 * Parsed form of value; null means it must be parsed again from the text.
	 */
	int [] cachedData = null;
	
	public FKOrderedSetProperty(T obj, FKOrderedSetColumnSpec<T,T2> spec) {
		super(obj, spec);
		if (spec.hasDefaultValue()) {
			value = (String)spec.getDefaultValue();
		}
	}
	
	public void set(String csv) {
		if (!columnSpec.validate(csv)) {
			log.log(Level.SEVERE, target.getTableName() + "." + columnSpec.getName() + " - Invalid value: " + csv);
			return;
		}
		if (csv == null) {
			csv = "";
		}
		// When the string changes, cachedData is cleared and the owner notified.
		if (!value.equals(csv)) {
			value = csv;
			cachedData = null;
			target.propertyChanged(columnSpec);
		}
	}

	/**
	 * This path skips the spec's validation and notifies even when the list is unchanged; {3, 7,
	 * 12} is stored as "3,7,12".
	 */
	public void set(int [] hsecValues) {
		StringBuilder out = new StringBuilder();
		
		for (int i = 0; i < hsecValues.length; i++) {
			if (out.length() > 0) {
				out.append(",");
			}
			out.append(hsecValues[i]);
		}
		// The array is cloned, so later changes to the caller's array do not reach the cache.
		cachedData = hsecValues.clone();
		value = out.toString();
		
		target.propertyChanged(columnSpec);
	}

	public int [] get() {
		if (cachedData != null) {
			// Repeated calls return the same cached array.
			return cachedData;
		}
		else if (value == null || value.length() == 0) {
			// An empty list is returned without being cached.
			return new int [0];
		}
		String [] arr = value.split(",");
		int[] data = new int [arr.length];
		for (int i = 0; i < arr.length; i++) {
			// Each piece must be a plain integer: "3,7" parses, but "3, 7" throws
			// NumberFormatException because of the space.
			data[i] = Integer.parseInt(arr[i]);
		}
		cachedData = data;
		return cachedData;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals;
		
		if (obj instanceof FKOrderedSetProperty) {
			FKOrderedSetProperty<?,?> b = (FKOrderedSetProperty)obj; 
			// Compares the raw text, so the same numbers written differently, such as "3,7" and
			// "03,7", are not equal.
			equals = value.equals(b.value)	;
		}
		else if (obj instanceof String) {
			equals = value.equals((String)obj);
		}
		else {
			equals = false;
		}
		
		
		return equals;
	}
	@Override
	public String toString() {
		return isNull() ? "(null)" : value;
	}

	public boolean hasDefaultValue() {
		return columnSpec.hasDefaultValue();
	}

	@Override
	public boolean isNull() {
		// A column with a default value never reads as null, even when its text is empty.
		return (hasDefaultValue() ? false : (value == null || value.length() == 0));
	}

	@Override
	public void clearCachedData() {
		cachedData = null;
	}

	@Override
	public Object allocateColumnArray(int size) {
		return new String[size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
		String [] data = (String[])columnArray;
		data[row] = c.getString(columnIndex);
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
		String [] arr = (String [])data;
		set(arr[row]);
	}

	@Override
	public Object getObject() {
		return isNull() ? (Object)null : (Object)get();
	}

	@Override
	public String getSQLValue() {
		int [] ivals = get();
		if (ivals == null) {
			return null;
		}
		String [] values = new String [ivals.length];
		for (int i=0; i < ivals.length; i++) {
			values[i] = Integer.toString(ivals[i]);
		}
		// Rebuilt from the parsed numbers, so "03,7" is written as "3,7".
		return StringUtil.join(values, ",");
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop) {
		if (prop instanceof FKOrderedSetProperty) {
			set(((FKOrderedSetProperty)prop).value );
		}
	}

	@Override
	public void setValueFromString(POM em, String value) {
		// Clears the owner's cache first.
		target.clearCache();
		set(value);
	}

	@Override
	public String getAsXMLAttribute(POM em) {
		return String.format("%s=\"%s\"", columnSpec.getName(), XMLUtil.escapeXml(value));
	}

	public CharSequence getFormattedValue(I18N i18n) {
		return value;
	}

	@Override
	public void setFromCursor(Cursor c) {
		int idx = columnSpec.getColumnIndex();
		setValueFromString(null, c.getString(idx));
	}
}
