package com.elrafen.ondeck.widget.adapter;

import android.view.ViewGroup;

import com.elrafen.db.joins.ManagedResultRow;

/**
 * Used to highlight a row's view after it has been filled.
 */
public interface ManagedAdapterHighlighter {

	/**
	 * Called after the row's views are filled, with the adapter position.
	 */
	void highlightRow(int idx, ManagedResultRow row, ViewGroup parent);
}
