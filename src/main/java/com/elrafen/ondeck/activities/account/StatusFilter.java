package com.elrafen.ondeck.activities.account;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.widget.adapter.filter.FilterChangedListener;
import com.elrafen.ondeck.widget.adapter.filter.ManagedResultSetFilter;

import java.util.ArrayList;

/**
 * Shows only rows whose status column maps to one of the statuses grouped under the chosen
 * AccStatus.
 */
class StatusFilter implements ManagedResultSetFilter {
	
	int colIdx;
	AccountListActivity.AccStatus desired;
	POM em;
	private ManagedResultSet<?> results;
	
	/**
	 * 
	 * @param em The database manager.
	 * @param results The resultset being filtered.
	 * @param colIdx The column index to look at.
	 * @param s The desired AccStatus to show.
	 */
	public StatusFilter(POM em, ManagedResultSet<?> results, int colIdx, AccountListActivity.AccStatus s) {
		this.colIdx = colIdx;
		this.desired = s;
		this.results = results;
		this.em = em;
	}
	
	@Override
	public boolean isVisible(int row) {
		
		ArrayList<AccountStatusMobile> list = desired.status();
		ManagedResultRow rs = results.getManagedResultRow(em,row);
		// The column value is read as text and parsed as an int, so a null value or a non-numeric
		// value throws instead of hiding the row.
		int status = Integer.valueOf((rs.getObject(colIdx).toString()));
		AccountStatusMobile as = AccountStatusMobile.toStatus(status);
		
		boolean vis = (list.contains(as));
				
		return vis;
	}
	
	@Override
	public void setFilterChangedListener(FilterChangedListener list) {
		//TODO manage filter changes when account status may change after db update
	}

}
