/*
 * Describes an integer column whose default is a required TimeStandardFiltering. A null value
 * makes the constructor throw a RuntimeException, so every instance has a non-null default and
 * hasDefaultValue is always true.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;

public class TimeStandardFilteringColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private TimeStandardFiltering defaultValue;
	
	public TimeStandardFilteringColumnSpec(String name, TimeStandardFiltering value) {
		super(name);
		if (value == null) {
			throw new RuntimeException("Account Status MUST NOT BE NULL");
		}
		defaultValue = value;
	}
	
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
}
