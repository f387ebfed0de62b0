/*
 * Lets a result field report whether it stands for several columns and, if so, which column
 * properties make it up.
 */
package com.elrafen.db.properties;

import com.elrafen.ondeck.widget.util.Field;

import java.util.Collection;

public interface ManagedResultField extends Field {
	boolean isCompositeColumn();
	Collection<? extends ManagedObjectProperty<?>> getCompositeColumns();
}
