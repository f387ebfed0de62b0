/*
 * Phone column spec tagged as a PushableColumn. Both constructors pass the name, plus an optional
 * default and validator, directly to PhoneColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.PhoneColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushablePhoneColumn<T extends ManagedObject<T>> extends PhoneColumnSpec<T> implements PushableColumn {
    public PushablePhoneColumn(String name, String deflt, Validator validator) {
        super(name, deflt, validator);
    }
    public PushablePhoneColumn(String name) {
        super(name);
    }

}
