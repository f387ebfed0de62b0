/*
 * Declares a column holding long values; it renders as "name INTEGER", the same SQL type text as
 * IntColumnSpec.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

public class LongColumnSpec<T extends ManagedObject<?>> extends ColumnSpec<T> {

	public LongColumnSpec(String n) {
		super(n);
	}

	public LongColumnSpec(String n, Long dflt, Validator v) {
		super(n, dflt, v);
	}

	public String toString() {
		return String.format("%s INTEGER", getName());
	}
}
