/*
 * Sorts in place with a middle pivot and a single-scan partition. It recurses into the smaller
 * part and loops on the larger one. Equal items may change their relative order.
 */
package com.elrafen.ondeck.util.sort;

/**
 * Quicksort over an IndexedSortable, which it reaches only through compare and swap.
 */
public class QuickSort {

	/**
	 * Sorts positions from (included) to to (excluded).
	 */
	public void sort(IndexedSortable s, int from, int to) {
		// Subtracting one makes the exclusive end inclusive. An empty or one-item range fails lo <
		// hi and returns at once.
		sortRange(s, from, to - 1);
	}

	private void sortRange(IndexedSortable s, int lo, int hi) {
		while (lo < hi) {
			// The middle item is the pivot, parked at hi while the rest is partitioned.
			s.swap((lo + hi) >>> 1, hi);
			int store = lo;
			for (int i = lo; i < hi; i++) {
				// Only items strictly smaller than the pivot move left of store. Items equal to
				// the pivot stay on its right.
				if (s.compare(i, hi) < 0) {
					if (i != store)
						s.swap(i, store);
					store++;
				}
			}
			// After this swap the pivot sits at store, in its final place, with smaller items
			// before it and items not smaller after it.
			if (store != hi)
				s.swap(store, hi);
			// Recursing into the smaller part keeps the stack shallow.
			if (store - lo < hi - store) {
				sortRange(s, lo, store - 1);
				lo = store + 1;
			} else {
				sortRange(s, store + 1, hi);
				hi = store - 1;
			}
		}
	}
}
