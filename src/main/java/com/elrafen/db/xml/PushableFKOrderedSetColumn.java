/*
 * Ordered-set foreign-key column spec tagged as a PushableColumn; the constructor passes n, lc and
 * fc to FKOrderedSetColumnSpec unchanged.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.FKOrderedSetColumnSpec;

public class PushableFKOrderedSetColumn<T1 extends ManagedObject<T1>, T2 extends ManagedObject<T2>> extends FKOrderedSetColumnSpec<T1,T2> implements PushableColumn {

    public PushableFKOrderedSetColumn(String n, Class<T1> lc, Class<T2> fc) {
        super(n, lc, fc);
    }

}
