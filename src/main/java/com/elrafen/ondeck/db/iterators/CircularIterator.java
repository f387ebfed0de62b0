/*
 * Two-way iteration that wraps at both ends, with current reading without moving.
 */
package com.elrafen.ondeck.db.iterators;

public interface CircularIterator<T> {
	public T previous();
	public T next();
	public T current();
}
