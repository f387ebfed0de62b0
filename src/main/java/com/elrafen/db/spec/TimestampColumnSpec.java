/*
 * Declares a column rendered as "name TIMESTAMP", taking an optional Date default and an optional
 * validator; it differs from DateColumnSpec only in that SQL type text.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

import java.util.Date;

public class TimestampColumnSpec<T extends ManagedObject<T>> extends ColumnSpec<T> {

	public TimestampColumnSpec(String n) {
		super(n);
	}
	public TimestampColumnSpec(String n, Date dflt) {
		super(n, dflt, null);
	}
	public TimestampColumnSpec(String n, Date dflt, Validator v)
	{
		super(n, dflt, v);
	}
	
	public String toString() {
		return String.format("%s TIMESTAMP", getName());
	}
}
