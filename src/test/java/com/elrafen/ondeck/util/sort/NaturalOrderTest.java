/*
 * Sorts mixed strings with QuickSort and AlphanumericComparator, and checks that runs of digits
 * compare by their numeric value.
 */
package com.elrafen.ondeck.util.sort;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NaturalOrderTest {

    @Test
    public void numbersInsideTextSortByValue() {
        final String[] subs = { "10", "2", "12B", "1", "12A", "010", "B", "2a", "100" };
        final AlphanumericComparator order = new AlphanumericComparator();
        // The sortable swaps entries in subs itself, so the array is sorted in place over the
        // range 0 to its length.
        new QuickSort().sort(new IndexedSortable() {
            @Override
            public int compare(int i, int j) {
                return order.compare(subs[i], subs[j]);
            }

            @Override
            public void swap(int i, int j) {
                String t = subs[i];
                subs[i] = subs[j];
                subs[j] = t;
            }
        }, 0, subs.length);
        // "10" comes before "010" although both are ten, a bare number comes before the same
        // number with a letter, and text with no digits comes last.
        assertArrayEquals(new String[] { "1", "2", "2a", "10", "010", "12A", "12B", "100", "B" }, subs);
    }
}
