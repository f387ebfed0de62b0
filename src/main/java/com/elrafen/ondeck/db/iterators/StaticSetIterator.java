/*
 * Cycles over a fixed list of values from index 0, with the range set from its size at
 * construction.
 */
package com.elrafen.ondeck.db.iterators;

import java.util.ArrayList;

public class StaticSetIterator<T> extends AbstractRangeIterator<T> {

	private final ArrayList<T> objects;
	
	public StaticSetIterator(T... objs) {
		super(0, objs.length - 1, 0);
		objects = new ArrayList<T>();
		for (T o : objs) objects.add(o);
	}
	
	public StaticSetIterator(ArrayList<T> objs) {
		super(0, objs.size() - 1, 0);
		// Keeps the caller's list itself, so changes to its contents show through, while the range
		// stays fixed.
		objects = objs;
	}
	
	@Override
	protected T get(int idx) {
		return objects.get(idx);
	}

	

}
