/*
 * Lets a cache choose which CachedItem subclass wraps each stored value.
 */
package com.elrafen.cache;

public interface CachedItemFactory<T> {
	public CachedItem<T> wrapItem(T item);
}
