/*
 * Describes an integer column whose default is an AdminType that must be supplied. A null value
 * throws at construction, so the spec always reports a default and returns the AdminType object
 * itself.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.entities.AdminType;

public class AdminTypeColumnSpec<T extends ManagedObject<?>> extends IntColumnSpec<T> {
	private AdminType defaultValue;
	
	public AdminTypeColumnSpec(String name, AdminType value) {
		super(name);
		if (value == null) {
			throw new RuntimeException("AdminType MUST NOT BE NULL");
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
