/*
 * Lists the managed objects the POM returns for a fixed template, criteria and sort order, and
 * exposes only the ones the current filter lets through. refresh reloads the full list into
 * allObjects and then re-applies the filter. That rebuilds subset and notifies views. All row
 * accessors index into subset, so a position always means a filtered position. The constructor
 * calls refresh, so subset is filled before the first count is asked for.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.widget.adapter.filter.ManagedObjectFilter;

import java.util.ArrayList;

public class ManagedObjectAdapter<T extends ManagedObject<T>> extends
		ManagedAdapter<T> {

	private T template;
	private POM pom;
	private MatchCriteria[] criteria;
	private SortOrder order[];
	private ManagedObjectFilter<T> filter;
	/**
	 * allObjects holds the last unfiltered load; subset is the visible part of it, in the same
	 * order.
	 */
	ArrayList<T> allObjects;
	ArrayList<T> subset;

	public ManagedObjectAdapter(Context context, POM em, T template,
			int rowLayoutID, MatchCriteria[] criteria, SortOrder[] order,
			ManagedObjectFilter<T> initialFilter) {
		super(context, rowLayoutID, em);
		this.template = template;
		this.pom = em;
		this.criteria = criteria;
		this.order = order;
		this.filter = initialFilter;
		refresh();
	}

	public void refresh() {
		allObjects = pom.getAll(template, criteria, order);
		changeFilter(filter);
	}

	public void changeFilter(ManagedObjectFilter<T> newFilter) {
		this.filter = newFilter;
		// Presized to the full list, since the subset can never be larger.
		subset = new ArrayList<T>(allObjects.size());
		for (T obj : allObjects) {
			// A null filter shows every object.
			if (newFilter == null || newFilter.isVisible(obj))
				subset.add(obj);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return subset.size();
	}

	@Override
	public Object getItem(int row) {
		return subset.get(row);
	}

	public T getManagedObject(int row) {
		return subset.get(row);
	}

	@Override
	public long getItemId(int row) {
		// The id is the object's own id property, not its position in the filtered subset.
		return subset.get(row).id.get();
	}

	@Override
	public T getRow(int row) {
		return getManagedObject(row);
	}

}
