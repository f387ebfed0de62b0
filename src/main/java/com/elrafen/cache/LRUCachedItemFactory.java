/*
 * Default factory, which wraps each value in a plain CachedItem.
 */
package com.elrafen.cache;

public class LRUCachedItemFactory<T> implements CachedItemFactory<T> {
	public CachedItem<T> wrapItem(T item) {
		return new CachedItem<T>(item);
	}
}
