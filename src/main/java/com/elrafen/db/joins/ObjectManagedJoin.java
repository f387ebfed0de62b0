/*
 * Builds ObjectArrayResultRow objects by copying every column of one visible row as a boxed value
 * through getObject, so the set's filter and sort apply.
 */
package com.elrafen.db.joins;

import com.elrafen.db.POM;

public class ObjectManagedJoin extends ManagedJoin<ObjectArrayResultRow> {
	
	@Override
	public ObjectArrayResultRow makeTemplate() {
		return new ObjectArrayResultRow(this);
	}

	@Override
	public ObjectArrayResultRow fill(POM em, ManagedResultSet<?> r, int row) {
		ObjectArrayResultRow rv = makeTemplate();
		int ncols = r.getColumnCount();
		rv.cols = new Object[ncols];
		for(int i=0;i<ncols;i++) {
			rv.cols[i] = r.getObject(row, i);
		}
		return rv;
	}

}
