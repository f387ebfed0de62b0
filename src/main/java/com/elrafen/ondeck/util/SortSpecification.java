package com.elrafen.ondeck.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps an ordered list of sort fields, most significant first, each marked Ascending or
 * Descending. toggleSort cycles a field through absent, Ascending, Descending and removed, and
 * moves it to the front on every step.
 */
public class SortSpecification<T> {

	public class SortEntry {
		public T field;
		public Order order;
	}
	
	public enum Order {
		None,
		Ascending,
		Descending
	};
	
	/**
	 * Index 0 is the primary sort key.
	 */
	private List<SortEntry> entries = new ArrayList<SortEntry>();
	
	public SortSpecification() {}
	
	public SortSpecification( T... fields ) {
		setSort(fields);
	}
	
	public List<SortEntry> getSort() {
		return Collections.unmodifiableList(entries);
	}
	
	/**
	 * Fields are toggled from last to first, so fields[0] ends at the front. A repeated field
	 * toggles twice: setSort(a, a) leaves a as Descending.
	 */
	public void setSort( T... fields ) {
		entries.clear();
		for(int idx = fields.length-1; idx >= 0; idx--) {
			toggleSort( fields[idx] );
		}
	}
	
	public Order toggleSort( T fld ) {
		SortEntry entry = removeFromList(fld);
		// Ensure alternating state.
		if ( entry != null ) {
			// It was in the list already.
			if ( entry.order == Order.Descending ) {
				entry = null; // Remove it.
			} else {
				entry.order = Order.Descending;
			}
		} else {
			// It was not in the list already.
			entry = new SortEntry();
			entry.field = fld;
			entry.order = Order.Ascending;
		}
		// Insert at the front.
		if ( entry != null ) {
			entries.add( 0, entry );
		}
		
		return entry == null ? Order.None : entry.order;
	}
	
	/**
	 * Fields match by identity (==), not equals. Leaving the loop right after remove avoids
	 * iterating over the changed list.
	 */
	private SortEntry removeFromList(T fld) {
		SortEntry entry = null;
		for ( SortEntry e : entries ) {
			if ( e.field == fld ) {
				entry = e;
				entries.remove(e);
				break;
			}
		}
		return entry;
	}
}
