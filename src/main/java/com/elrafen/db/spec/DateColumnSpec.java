/*
 * Declares a column rendered as "name DATE" in SQL text, with an optional Date default and an
 * optional validator.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

import java.util.Date;

public class DateColumnSpec<T extends ManagedObject<T>> extends ColumnSpec<T> {

	/**
	 * Without a default, hasDefaultValue reports false.
	 */
	public DateColumnSpec(String n) {
		super(n);
	}
	
	public DateColumnSpec(String n, Date dflt) {
		super(n, dflt, null);
	}

	public DateColumnSpec(String n, Date dflt, Validator v) {
		super(n, dflt, v);
	}

	public String toString() {
		return String.format("%s DATE", getName());
	}
}
