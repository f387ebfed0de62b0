/*
 * Trims leading and trailing whitespace on every path that stores through set; null passes through
 * unchanged.
 */
package com.elrafen.db.properties;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.StringColumnSpec;

public class TrimmedStringProperty<T extends ManagedObject<T>> extends StringProperty<T> {
    
    public TrimmedStringProperty(T obj, StringColumnSpec<T> spec) {
        super(obj, spec);
    }

    @Override
    public void set(String value) {
        super.set(value == null ? null : value.trim());
    }
}
