/*
 * Declares a column rendered as "name DOUBLE"; the three-argument constructor takes a default and
 * a validator, either of which may be null.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

public class DoubleColumnSpec<T extends ManagedObject<T>> extends ColumnSpec<T> {

	public DoubleColumnSpec(String n) {
		super(n);
	}

	public DoubleColumnSpec(String n, Double d, Validator v) {
		super(n, d, v);
	}

	public String toString() {
		return String.format("%s DOUBLE", getName());
	}
}
