/*
 * Foreign-key column spec tagged as a PushableColumn. Both constructors pass n, lc, fc and an
 * optional validator directly to FKColumnSpec, adding nothing.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.validation.Validator;

public class PushableFKColumn<T1 extends ManagedObject<?>, T2 extends ManagedObject<?>> extends FKColumnSpec<T1, T2> implements PushableColumn {

    public PushableFKColumn(String n, Class<T1> lc, Class<T2> fc, Validator v) {
        super(n, lc, fc, v);
    }

    public PushableFKColumn(String n, Class<T1> lc, Class<T2> fc) {
        super(n, lc, fc);
    }

}
