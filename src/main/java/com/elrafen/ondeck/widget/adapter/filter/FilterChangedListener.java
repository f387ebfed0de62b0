/*
 * Callback that a filter fires each time its match pattern changes.
 */
package com.elrafen.ondeck.widget.adapter.filter;

public interface FilterChangedListener {
	void onFilterChanged();
}
