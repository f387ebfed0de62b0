/*
 * Shows a result-set row when any space-separated word in either of two columns starts with the
 * current pattern. Both the pattern and the column text are lowercased, so matching ignores case.
 * Column text comes from a property formatter when one was given, otherwise from the raw string at
 * the column index. The listener is only set after construction, so the constructor's call to
 * updatePattern notifies no one.
 */
package com.elrafen.ondeck.widget.adapter.filter;

import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;

public class TwoColumnWordFilter implements ManagedResultSetFilter {
	private FilterChangedListener listener;
	private ManagedResultSet<?> results;
	private final int colIdx1;
	private final int colIdx2;
	private String currentFilter;
	private ManagedResultField formatter = null;
	private ManagedResultField formatter2 = null;
	private POM pom;
	
	/**
	 * Resolves column indexes too, but isVisible reads through the formatters whenever they are
	 * non-null.
	 */
	public TwoColumnWordFilter(POM pom, ManagedResultSet<?> results, ManagedObjectProperty<?> f1, ManagedObjectProperty<?> f2, String stringToMatch) {
		this.pom = pom;
		this.results = results;
		this.formatter = f1;
		this.formatter2 = f2;
		this.colIdx1 = results.getColumnIndex(f1);
		this.colIdx2 = results.getColumnIndex(f2);
		
		updatePattern(stringToMatch);
	}

	/**
	 * Leaves formatters and pom null, so isVisible reads raw column strings by index.
	 */
	public TwoColumnWordFilter(ManagedResultSet<?> results, int columnIndex, int columnIndex2, String stringToMatch) {
		this.results = results;
		this.colIdx1 = columnIndex;
		this.colIdx2 = columnIndex2;
		
		updatePattern(stringToMatch);
	}

	/**
	 * stringToMatch must be non-null; an empty pattern makes every row visible, because
	 * startsWith("") is always true.
	 */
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
			x = results.getString(iid, colIdx1).toLowerCase();
		
		// Example: text "Mary Ann" with pattern "an" splits into "mary" and "ann", and "ann"
		// starts with "an", so the row is visible.
		for (String w : x.split(" ")) {
			if (w.startsWith(currentFilter))
				return true;
		}
		
		// The second column is read only when no word in the first column matched.
		if (formatter2 != null)
			x = formatter2.getFormattedValue(results.getManagedResultRow(pom, iid), ResourcesWrapper.getInstance()).toString().toLowerCase();
		else
			x = results.getString(iid, colIdx2).toLowerCase();
		
		for (String w : x.split(" ")) {
			if (w.startsWith(currentFilter))
				return true;
		}
		
		return false;
	}
}
