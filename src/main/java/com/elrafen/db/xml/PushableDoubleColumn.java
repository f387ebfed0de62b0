/*
 * Double column spec tagged as a PushableColumn. Both constructors pass the name, plus an optional
 * default and validator, directly to DoubleColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.DoubleColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableDoubleColumn<T extends ManagedObject<T>> extends DoubleColumnSpec<T> implements PushableColumn {
    public PushableDoubleColumn(String name, Double defaultValue, Validator validator) {
        super(name, defaultValue, validator);
    }
    
    public PushableDoubleColumn(String name) {
        super(name);
    }
}
