/*
 * Declares a text column rendered as "name TEXT", the base for the email, phone and comma
 * separated id columns.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

public class StringColumnSpec<T extends ManagedObject<T>> extends ColumnSpec<T> {
    public StringColumnSpec(String n) {
        super(n);
    }
    
    /**
     * A null default leaves hasDefaultValue false.
     */
    public StringColumnSpec(String n, String dflt) {
        super(n, dflt, null);
    }
    
    public StringColumnSpec(String n, String dflt, Validator v) {
        super(n, dflt, v);
    }
    
    public String toString() {
        return String.format("%s TEXT", getName());
    }
}
