/*
 * Timestamp column spec tagged as a PushableColumn. Each of its three constructors passes the
 * name, an optional default and an optional validator to TimestampColumnSpec unchanged, adding
 * nothing else.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.db.validation.Validator;

import java.util.Date;

public class PushableTimestampColumn<T extends ManagedObject<T>> extends TimestampColumnSpec<T> implements PushableColumn {

    public PushableTimestampColumn(String name, Date dflt, Validator validator) {
        super(name, dflt, validator);
    }

    public PushableTimestampColumn(String name, Date defaultVal) {
        super(name, defaultVal);
    }

    public PushableTimestampColumn(String name) {
        super(name);
    }

}
