/*
 * Stores an e-mail column exactly as TrimmedStringProperty stores a string.
 */
package com.elrafen.db.properties;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.StringColumnSpec;

public class EmailProperty<T extends ManagedObject<T>> extends TrimmedStringProperty<T> {

	public EmailProperty(T obj, StringColumnSpec<T> spec) {
		super(obj, spec);
	}

}
