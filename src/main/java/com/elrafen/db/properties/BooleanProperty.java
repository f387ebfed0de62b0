/*
 * Holds one boolean column of a managed object as a primitive flag plus a separate null marker, so
 * a SQL NULL can be told apart from false. Values arrive through the spec's default, through
 * set(), from cursor rows, from strings or from another property; each accepted change is reported
 * to the owning object through propertyChanged. Readers that go through get() see false while the
 * property is null.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.spec.BooleanColumnSpec;

public class BooleanProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T>{
	/**
	 * Stored flag; only meaningful while isNull is false.
	 */
	private boolean         value = false;
	/**
	 * Starts true, so a property with no default reads as null until a value is set.
	 */
	private boolean 		isNull = true;

	public BooleanProperty(T obj, BooleanColumnSpec<T> spec) {
		super(obj, spec);
		if (spec.hasDefaultValue()) {
			value = (Boolean)spec.getDefaultValue();
			isNull = false;
		}
	}

	/**
	 * Values the spec rejects are dropped without notice. Setting null only notifies when the
	 * property was not null already, but every non-null value notifies, even one equal to the
	 * current flag.
	 */
	public void set(Boolean value) {
		if (!columnSpec.validate(value))
			return;
		if (value == null) {
			if (!isNull) {
				// The old flag is left in value; only the marker changes.
				isNull = true;
				target.propertyChanged(columnSpec);
			}
		} else {
			this.value = value;
			isNull = false;
			target.propertyChanged(columnSpec);
		}
	}

	public boolean get() {
		return isNull()? false: value;
	}

	public boolean equals(Boolean value) {
		return equals(value.booleanValue());
	}

	public boolean equals(boolean value) {
		return get() == value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}

	public boolean hasDefaultValue() {
		return columnSpec.hasDefaultValue();
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public void clearCachedData() {

	}

	@Override
	public Object allocateColumnArray(int size) {
		return new boolean[size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
		boolean [] data = (boolean [])columnArray;
		// Any nonzero integer counts as true, so a stored 2 reads as true.
		data[row] = c.getInt(columnIndex) != 0;
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
		boolean [] arr = (boolean []) data;
		set(arr[row]);
	}

	@Override
	public Object getObject() {
		return isNull() ? (Object)null : (Object)new Boolean(get());
	}

	@Override
	public String getSQLValue() {
		return get() ? "1" : "0";
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop) {
		if (prop instanceof BooleanProperty) {
			set(((BooleanProperty)prop).value);
		}
	}

	@Override
	public void setValueFromString(POM em, String value) {
		set(value == null ? null : (value.startsWith("t") || value.startsWith("1")||value.startsWith("T")));
	}

	@Override
	public String getAsXMLAttribute(POM em) {
		return String.format("%s=\"%d\"", columnSpec.getName(), get() ? 1 : 0);
	}

	public CharSequence getFormattedValue(I18N i18n) {
		return get() ? "true" : "false";
	}

	@Override
	public Object getField() {
		return get();
	}

	@Override
	public void setFromCursor(Cursor c) {
		int idx = columnSpec.getColumnIndex();
		set(c.getInt(idx) == 1);
	}
}
