/*
 * Declares an integer column rendered as "name INTEGER", with an optional Integer default and an
 * optional validator.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

public class IntColumnSpec<T extends ManagedObject<?>> extends ColumnSpec<T> {

	public IntColumnSpec(String n) {
		super(n);
	}

	public IntColumnSpec(String n, Integer dflt, Validator v) {
		super(n, dflt, v);
	}

	public String toString() {
		return String.format("%s INTEGER", getName());
	}
}
