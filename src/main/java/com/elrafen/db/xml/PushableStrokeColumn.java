/*
 * Stroke column spec tagged as a PushableColumn; the constructor passes the name and default
 * Stroke to StrokeColumnSpec unchanged.
 */
package com.elrafen.db.xml;

import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedObject;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;

public class PushableStrokeColumn<T extends ManagedObject<T>> extends StrokeColumnSpec<T> implements PushableColumn {
    public PushableStrokeColumn(String name, Stroke dfltValue) {
        super(name, dfltValue);
    }
}
