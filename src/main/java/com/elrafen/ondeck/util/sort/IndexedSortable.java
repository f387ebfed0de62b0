/*
 * Lets a sorter reorder any indexed collection without knowing its element type. compare returns a
 * sign as Comparator does.
 */
package com.elrafen.ondeck.util.sort;

/**
 * A collection sorted in place through positions: compare and swap the items at two positions.
 */
public interface IndexedSortable {
	int compare(int i, int j);

	void swap(int i, int j);
}
