/*
 * Declares a BOOLEAN column that requires a non-null default, throwing a RuntimeException when
 * given null, and has no validator.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;

public class BooleanColumnSpec<T extends ManagedObject<T>> extends ColumnSpec<T> {
    public BooleanColumnSpec(String n, Boolean dflt) {
        super(n, dflt, null);
        if (dflt == null) throw new RuntimeException("Boolean doesn't support null");
    }


    public String toString() {
        return String.format("%s BOOLEAN", getName());
    }
}
