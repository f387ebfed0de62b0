/*
 * Long column spec tagged as a PushableColumn. Both constructors pass the name, plus an optional
 * default and validator, unchanged to LongColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableLongColumn<T extends ManagedObject<?>> extends LongColumnSpec<T> implements PushableColumn {
    public PushableLongColumn(String name, Long defaultValue, Validator validator) {
        super(name, defaultValue, validator);
    }

    public PushableLongColumn(String name) {
        super(name);
    }
}
