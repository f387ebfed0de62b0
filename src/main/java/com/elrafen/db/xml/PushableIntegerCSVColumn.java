/*
 * Integer CSV column spec tagged as a PushableColumn; the constructor only passes the name to
 * IntegerCSVColumnSpec.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntegerCSVColumnSpec;

public class PushableIntegerCSVColumn<T extends ManagedObject<T>> extends IntegerCSVColumnSpec<T> implements PushableColumn {
    public PushableIntegerCSVColumn(String name) {
        super(name);
    }
}
