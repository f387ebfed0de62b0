/*
 * Exposes a ManagedResultSet as list rows: the count, items and rows all come from the result set
 * by position. Each item id is read as an int from the column of idColumn.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.ManagedObjectProperty;

public class ManagedJoinAdapter<T extends ManagedResultRow> extends ManagedAdapter<T> {

	ManagedResultSet<T> results;
	POM em;
	ManagedObjectProperty<?>idColumn;
	int idIdx;
	

	public ManagedJoinAdapter(Context c, POM em, int rowLayoutID, 
			ManagedResultSet<T> results, ManagedObjectProperty<?>idColumn) {
		
		super(c, rowLayoutID, em);
		this.results = results;
		this.em = em;
		this.idColumn = idColumn;
		// The column index is found once here, so getItemId does no column lookup per row.
		this.idIdx = results.getColumnIndex(idColumn);
	}

	
	@Override
	public int getCount() { 
		return results.getCount();
	}

	@Override
	public Object getItem(int position) { 
		return results.getManagedResultRow(em, position);
	}

	@Override
	public long getItemId(int position) { 
		return results.getInt(position,idIdx);
	}
	
	
	

	@Override
	public ManagedResultRow getRow(int position) { 
		return results.getManagedResultRow(em, position);
	}


}
