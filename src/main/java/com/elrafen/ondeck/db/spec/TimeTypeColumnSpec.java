/*
 * Describes an integer column that defaults to a TimeType. A null constructor argument becomes
 * TimeType.None, so the default returned is never null and hasDefaultValue always reports true.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.properties.TimeType;

public class TimeTypeColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private TimeType defaultValue;
	
	public TimeTypeColumnSpec(String name, TimeType dfltValue) {
		super(name);
		if (dfltValue == null) {
			defaultValue = TimeType.None;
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
