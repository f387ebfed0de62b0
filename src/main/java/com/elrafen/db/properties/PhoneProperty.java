/*
 * Phone number column stored and handled as a plain string property with no added behaviour.
 */
package com.elrafen.db.properties;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.StringColumnSpec;

public class PhoneProperty<T extends ManagedObject<T>> extends StringProperty<T> {
	public PhoneProperty(T obj, StringColumnSpec<T> spec) {
		super(obj, spec);
	}
}
