/*
 * String column spec tagged as a PushableColumn. Each of its three constructors passes the name,
 * an optional default and an optional validator to StringColumnSpec unchanged, adding no behavior.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableStringColumn<T extends ManagedObject<T>> extends StringColumnSpec<T> implements PushableColumn {

    public PushableStringColumn(String name, String dflt, Validator validator) {
        super(name, dflt, validator);
    }

    public PushableStringColumn(String name, String defaultVal) {
        super(name, defaultVal);
    }

    public PushableStringColumn(String name) {
        super(name);
    }

}
