/*
 * Steps an integer index through the inclusive range min..max with wraparound, letting subclasses
 * turn each index into a value through get.
 */
package com.elrafen.ondeck.db.iterators;

public abstract class AbstractRangeIterator<T> implements CircularIterator<T> {

	private int current = 0;
	private final int min;
	private final int max;
	
	public AbstractRangeIterator(int min, int max, int current) {
		this.current = current;
		this.min = min;
		this.max = max;
	}
	
	protected abstract T get(int idx);

	@Override
	public T next() {
		// E.g. min 0, max 2: next from 2 gives 0, and previous from 0 gives 2.
		current++;
		if (current > max) current = min;
		return get(current);
	}

	@Override
	public T previous() {
		current--;
		if (current < min) current = max;
		return get(current);
	}

	@Override
	public T current() {
		return get(current);
	}
	
}
