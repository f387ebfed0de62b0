/*
 * Describes an integer column that defaults to a Stroke. Passing null substitutes Stroke.Free, so
 * getDefaultValue never returns null and hasDefaultValue is always true.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;

public class StrokeColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private Stroke defaultValue;
	
	public StrokeColumnSpec(String name, Stroke value) {
		super(name);
		if (value == null) {
			defaultValue = Stroke.Free;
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
