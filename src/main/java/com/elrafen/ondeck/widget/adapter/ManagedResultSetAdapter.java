/*
 * Adapts a ManagedResultSet for a list view. Counts, items and rows are read straight from the
 * result set by position, and item ids come from the given id column. getResultSetIDIterator walks
 * those ids in a circle that wraps at both ends.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.ondeck.db.iterators.CircularIterator;

public class ManagedResultSetAdapter<T extends ManagedResultRow> extends
		ManagedAdapter<T> {

	ManagedResultSet<T> results;
	LongProperty<?> idColumn;
	int idColumnIndex;
	POM em;

	public ManagedResultSetAdapter(Context context, POM em, int rowLayoutID,
			LongProperty<?> idColumn, ManagedResultSet<T> resultSet) {
		super(context, rowLayoutID, em);
		this.results = resultSet;
		this.idColumn = idColumn;
		this.idColumnIndex = resultSet.getColumnIndex(idColumn);
		this.em = em;
	}

	@Override
	public int getCount() {
		return results.getCount();
	}

	@Override
	public Object getItem(int row) {
		return results.getManagedResultRow(em, row);
	}

	public T getManagedResultRow(int row) {
		return results.getManagedResultRow(em, row);
	}

	@Override
	public long getItemId(int row) {
		// Reads the id column's value at this row.
		return results.get(row, idColumn);
	}

	@Override
	public T getRow(int row) {
		return results.getManagedResultRow(em, row);
	}

	public CircularIterator<Long> getResultSetIDIterator(final int position) {
		return new CircularIterator<Long>() {

			// The cursor is moved by next and previous; current only reads it.
			int startingPosition = position;

			private long getId() {
				return getItemId(startingPosition);
			}

			@Override
			public Long next() {
				// Advances, then wraps past the end: with 5 rows, next from position 4 goes to 0.
				startingPosition++;
				if (startingPosition == results.getCount())
					startingPosition = 0;
				return getId();
			}

			@Override
			public Long previous() {
				// Steps back, wrapping below zero: with 5 rows, previous from position 0 goes to
				// 4.
				startingPosition--;
				if (startingPosition == -1)
					startingPosition = results.getCount() - 1;
				return getId();
			}

			@Override
			public Long current() {
				// Does not move the cursor, so repeated calls return the same id.
				return getId();
			}
		};
	}
}
