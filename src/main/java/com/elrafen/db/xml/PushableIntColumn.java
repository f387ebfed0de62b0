/*
 * Integer column spec tagged as a PushableColumn. Both constructors pass the name, plus an
 * optional default and validator, unchanged to IntColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableIntColumn<T extends ManagedObject<?>> extends IntColumnSpec<T> implements PushableColumn {
    public PushableIntColumn(String name, Integer defaultValue, Validator validator) {
        super(name, defaultValue, validator);
    }

    public PushableIntColumn(String name) {
        super(name);
    }
}
