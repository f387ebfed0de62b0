/*
 * Builds StringArrayResultRow objects by reading each column of one visible row through getString,
 * so the set's filter and sort apply.
 */
package com.elrafen.db.joins;

import com.elrafen.db.POM;

public class StringManagedJoin extends ManagedJoin<StringArrayResultRow> {
	
	@Override
	public StringArrayResultRow makeTemplate() {
		return new StringArrayResultRow(this);
	}

	@Override
	public StringArrayResultRow fill(POM em, ManagedResultSet<?> r, int row) {
		StringArrayResultRow rv = makeTemplate();
		int ncols = r.getColumnCount();
		rv.cols = new String[ncols];
		for(int i=0;i<ncols;i++) {
			rv.cols[i] = r.getString(row, i);
		}
		return rv;
	}

}
