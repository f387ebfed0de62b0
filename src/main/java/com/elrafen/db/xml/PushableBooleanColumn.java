/*
 * Boolean column spec tagged as a PushableColumn; it passes name and default to BooleanColumnSpec
 * and adds no behavior.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.BooleanColumnSpec;

public class PushableBooleanColumn<T extends ManagedObject<T>> extends BooleanColumnSpec<T> implements PushableColumn {

    public PushableBooleanColumn(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }

}
