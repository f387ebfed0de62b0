/*
 * Predicate over managed objects; true means the item stays visible.
 */
package com.elrafen.ondeck.widget.adapter.filter;

import com.elrafen.db.ManagedObject;

public interface ManagedObjectFilter<T extends ManagedObject<?>> {
	boolean isVisible(T item);
}
