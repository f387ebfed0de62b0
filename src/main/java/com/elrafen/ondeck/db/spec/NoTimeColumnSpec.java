/*
 * Describes an integer column that defaults to a NoTime value. Both the name-only constructor and
 * a null argument resolve to NoTime.UNSET, so the reported default is never null and
 * hasDefaultValue always holds.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.constants.NoTime;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;

public class NoTimeColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private NoTime defaultValue;
	
	public NoTimeColumnSpec(String name) {
		this(name, NoTime.UNSET);
	}
	
	public NoTimeColumnSpec(String name, NoTime dfltValue) {
		super(name);
		if (dfltValue == null) {
			defaultValue = NoTime.UNSET;
		} else {
			defaultValue = dfltValue;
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
