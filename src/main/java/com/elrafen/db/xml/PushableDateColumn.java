/*
 * Date column spec tagged as a PushableColumn. Each of its three constructors passes the name, an
 * optional default and an optional validator to DateColumnSpec unchanged.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.validation.Validator;

import java.util.Date;

public class PushableDateColumn<T extends ManagedObject<T>> extends DateColumnSpec<T> implements PushableColumn {
    public PushableDateColumn(String name, Date dflt, Validator validator) {
        super(name, dflt, validator);
    }

    public PushableDateColumn(String name, Date defaultVal) {
        super(name, defaultVal);
    }

    public PushableDateColumn(String name) {
        super(name);
    }
}
