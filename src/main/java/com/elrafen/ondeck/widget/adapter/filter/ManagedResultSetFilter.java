/*
 * Row filter for a result set, keyed by row id, that notifies one listener when its criteria
 * change.
 */
package com.elrafen.ondeck.widget.adapter.filter;

public interface ManagedResultSetFilter {
	boolean isVisible(int iid);
	
	
	void setFilterChangedListener(FilterChangedListener listener);
}
