/*
 * Describes an integer column that defaults to a Gender. A null constructor argument becomes
 * Gender.Mixed, so the spec always reports a non-null default.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.constants.Gender;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;

public class GenderColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {

	private Gender defaultValue; 
	
	public GenderColumnSpec(String name, Gender value) {
		super(name);
		if (value == null) {
			defaultValue = Gender.Mixed;
		} else {
			defaultValue = value;
		}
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
