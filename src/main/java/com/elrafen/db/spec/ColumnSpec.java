package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

import java.util.logging.Logger;

/**
 * Column in an SQLiteDatabase
 * 
 */
public abstract class ColumnSpec<T extends ManagedObject<?>> implements Cloneable {
	public final static Logger log = Logger.getLogger("ColumnSpec");

	private int cursorIndex = -1;
	private boolean hasDefaultValue = false;
	private Object defaultValue = null;
	private Validator validator = null;
	private String name;

	public ColumnSpec(String n) {
		this.name = n;
	}
	
	/**
	 * A null default counts as no default, so hasDefaultValue is false for it.
	 */
	public ColumnSpec(String n, Object dflt, Validator v) {
		this(n);
		defaultValue = dflt;
		hasDefaultValue = defaultValue != null;
		this.validator = v;
	}

	/**
	 * With no validator every value, null included, passes; a failure is logged before returning
	 * false.
	 */
	public boolean validate(Object colValue) {
		if (validator == null)
			return true;

		boolean result = validator.validate(colValue);
		if (!result)
			log.severe(String.format("Validation of %s failed for value %s", name, colValue));

		return result;
	}

	/**
	 * The default value of this column, or null if it has none
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * If this column has a default value
	 */
	public boolean hasDefaultValue() {
		return hasDefaultValue;
	}

	/**
	 * The name of this column
	 */
	public String getName() {
		return name;
	}

	/**
	 * The index that represents the value of this column in a Cursor
	 */
	public int getColumnIndex() {
		return cursorIndex;
	}

	public void setCursorIndex(int i) {
		this.cursorIndex = i;
	}

	/**
	 * Shallow copy, so the validator is shared; returns null if cloning fails.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public String toString() {
		return String.format("%s ANY", name);
	}
}
