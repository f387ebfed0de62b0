/*
 * Steps through an ExpandableListAdapter's children as group/child positions and returns each
 * child's id, using per-group child counts fixed at construction, so later adapter changes are not
 * seen. Groups with no children are skipped and both ends wrap.
 */
package com.elrafen.ondeck.db.iterators;

import android.widget.ExpandableListAdapter;

public class ExpandableListAdapterIDIterator implements CircularIterator<Long> {

	int currentGroup;
	int currentChild;
	private ExpandableListAdapter proxy;
	private int[] counts;
	
	public ExpandableListAdapterIDIterator(ExpandableListAdapter proxy, int startingGroup, int startingChild) {
		this.currentGroup = startingGroup;
		this.currentChild = startingChild;
		this.proxy = proxy;
		this.counts = new int[proxy.getGroupCount()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = proxy.getChildrenCount(i);
	}
	
	/**
	 * Uses the caller's counts array as given, without copying it.
	 */
	public ExpandableListAdapterIDIterator(ExpandableListAdapter proxy, int startingGroup, int startingChild, int[] childCounts) {
		this.currentGroup = startingGroup;
		this.currentChild = startingChild;
		this.proxy = proxy;
		counts = childCounts;
	}
	
	private Long getId() {
			return proxy.getChildId(currentGroup, currentChild);
	}
	
	@Override
	public Long next() {
		currentChild++;
		// E.g. counts {2, 0, 3} at (0, 1): next passes the last child, skips empty group 1 and
		// lands on (2, 0). This search has no lap limit, so at least one group must have children.
		if (counts[currentGroup] == currentChild) {
			currentChild = 0;
			do {
				currentGroup++;
				if (currentGroup == counts.length) currentGroup = 0;
			} while (counts[currentGroup] == 0);
		}
		return getId();
	}

	@Override
	public Long previous() {
		currentChild--;
		// Moving back from the first child of a group goes to the last child of the nearest
		// non-empty group before it.
		if (currentChild == -1) {
			int n = counts.length;
			do {
				currentGroup--;
				if (currentGroup == -1) currentGroup = counts.length - 1;
			} while (counts[currentGroup] == 0 && --n > 0);
			currentChild = counts[currentGroup] - 1;
		}
		return getId();
	}

	@Override
	public Long current() {
		return getId();
	}

}
