/*
 * Per-row test that setFilter uses to decide which rows stay visible.
 */
package com.elrafen.db.joins;

public interface ResultSetFilter<T extends ManagedResultRow> {

	boolean useResultSetEntry(ManagedResultSet<T> resultSet,
			int row);

}
