/*
 * Holds one numeric column of a managed object as a boxed Double, where a null reference marks a
 * missing value. set(), cursor reads, string parsing and copies from another property all go
 * through the spec's validation and notify the owner only when the stored number changes. sum()
 * turns the column into a DoubleAggregate whose column name is a SQL sum expression.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.spec.DoubleColumnSpec;

import java.text.NumberFormat;
import java.util.Locale;

public class DoubleProperty <T extends ManagedObject<T>> extends ManagedObjectProperty<T> {
	/**
	 * Null means no value; it is only non-null after a default or an accepted set.
	 */
	private Double value ;

	public DoubleProperty(T obj, DoubleColumnSpec<T> spec) {
		super(obj, spec);
		if (spec.hasDefaultValue()) {
			value = (Double)spec.getDefaultValue();
		}
	}

	public void set(double value) {
		if (!columnSpec.validate(value)) {
			return;
		}
		// The comparison unboxes the stored Double, which is why the null case is checked first.
		if (this.value == null || this.value != value) {
			this.value = value;
			target.propertyChanged(columnSpec);
		}
	}

	public double get() {
		// A missing value reads as 0, so isNull() is the only way to tell it apart from a stored
		// 0.
		return value == null ? 0 : value;
	}

	public boolean equals(double value) {
		return !isNull() && (this.value == value);
	}
	@Override
	public String toString() {
		return isNull() ? "(null)" : value.toString();
	}

	public boolean hasDefaultValue() {
		return columnSpec.hasDefaultValue();
	}

	@Override
	public boolean isNull() {
		return value == null;
	}
	
	@Override
	public void clearCachedData() {}
	
	public DoubleAggregate sum() {
		// For column amount of table orders this gives the name "sum(orders.amount)".
		return new DoubleAggregate(target.getTableName(), "sum("+target.getTableName()+"."+columnSpec.getName()+")");
	}

	@Override
	public Object allocateColumnArray(int size) {
		return new  double [size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
		double [] data = (double [])columnArray;
		data[row] = c.getDouble(columnIndex);
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
		double [] arr = (double [])data;
		set(arr[row]);
	}

	@Override
	public Object getObject() {
		return isNull() ? (Object)null : (Object)new Double(get());
	}

	@Override
	public String getSQLValue() {
		return isNull() ? null : Double.toString(get());
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop) {
		if (prop instanceof DoubleProperty) {
			Double other = ((DoubleProperty)prop).value;
			if (other != null) {
				set(other);
			} else if (value != null) {
				// set(double) cannot store null, so a null source is copied by clearing the field
				// directly and notifying here.
				value = null;
				target.propertyChanged(columnSpec);
			}
		}
		
	}

	@Override
	public void setValueFromString(POM em, String value) {
		set(Double.parseDouble(value));
	}

	@Override
	public String getAsXMLAttribute(POM em) {
		// Locale.US keeps a dot as the decimal separator, and %f writes six decimals, e.g. 2.5
		// becomes "2.500000".
		return String.format(Locale.US, "%s=\"%f\"", columnSpec.getName(), get());
	}

	public CharSequence getFormattedValue(I18N i18n) {
		// Unlike the XML form, this uses the default locale's grouping and decimal separators.
		return isNull() ? "": NumberFormat.getInstance().format(value);
	}

	@Override
	public void setFromCursor(Cursor c) {
		int idx = columnSpec.getColumnIndex();
		set(c.getDouble(idx));
	}
}
