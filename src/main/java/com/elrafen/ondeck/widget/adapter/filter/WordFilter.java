/*
 * Shows a result-set row when one column's text, lowercased, equals the pattern or has a
 * space-separated word starting with it. The text comes from a property formatter if one was
 * supplied, otherwise from the raw column string. updatePattern lowercases the pattern and
 * notifies the listener, if one is set.
 */
package com.elrafen.ondeck.widget.adapter.filter;

import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;

public class WordFilter implements ManagedResultSetFilter {
	private FilterChangedListener listener;
	private ManagedResultSet<?> results;
	private int colIdx;
	private String currentFilter;
	private ManagedResultField formatter = null;
	private POM pom;
	
	public WordFilter(POM pom, ManagedResultSet<?> results, ManagedObjectProperty<?> f, String stringToMatch) {
		this.pom = pom;
		this.results = results;
		this.formatter = f;
		this.colIdx = results.getColumnIndex(f);
		
		updatePattern(stringToMatch);
	}

	/**
	 * Without a formatter, isVisible always reads the raw string at columnIndex.
	 */
	public WordFilter(ManagedResultSet<?> results, int columnIndex, String stringToMatch) {
		this.results = results;
		this.colIdx = columnIndex;
		
		updatePattern(stringToMatch);
	}

	public void updatePattern(String stringToMatch) {
		this.currentFilter = stringToMatch.toLowerCase();
		if (listener != null)
			listener.onFilterChanged();
	}
	
	@Override
	public void setFilterChangedListener(FilterChangedListener l) {
		this.listener = l;
	}
	
	@Override
	public boolean isVisible(int iid) {
		String x;
		if (formatter != null)
			x = formatter.getFormattedValue(results.getManagedResultRow(pom, iid), ResourcesWrapper.getInstance()).toString().toLowerCase();
		else
			x = results.getString(iid, colIdx).toLowerCase();
		
		// Split words never contain a space, so a pattern like "mary ann" can match only through
		// this whole-text comparison.
		if (x.equalsIgnoreCase(currentFilter))
			return true;
		
		// Example: "Smith Jones" with pattern "jo" gives "smith" and "jones"; "jones" starts with
		// "jo", so the row is visible.
		for (String w : x.split(" ")) {
			if (w.startsWith(currentFilter))
				return true;
		}
		return false;
	}
}
