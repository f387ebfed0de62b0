/*
 * Describes an integer column that defaults to a ProgressionMobile. Both the name-only constructor
 * and a null argument yield Prelim.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.properties.ProgressionMobile;

public class ProgressionColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private ProgressionMobile defaultValue;
	
	public ProgressionColumnSpec(String name) {
		this(name, ProgressionMobile.Prelim);
	}
	
	public ProgressionColumnSpec(String name, ProgressionMobile dfltValue) {
		super(name);
		if (dfltValue == null) {
			defaultValue = ProgressionMobile.Prelim;
		} else {
			defaultValue = dfltValue;
		}
	}

	/**
	 * Returns the enum constant itself, never null, because the constructor replaces null with
	 * Prelim.
	 */
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
}
