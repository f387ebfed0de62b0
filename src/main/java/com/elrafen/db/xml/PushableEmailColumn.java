/*
 * Email column spec tagged as a PushableColumn. Both constructors pass the name, plus an optional
 * default and validator, unchanged to EmailColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.EmailColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableEmailColumn<T extends ManagedObject<T>> extends EmailColumnSpec<T> implements PushableColumn {
    
    public PushableEmailColumn(String name, String deflt, Validator validator) {
        super(name, deflt, validator);
        
    }
    public PushableEmailColumn(String name) {
        super(name);
        
    }
}
