/*
 * Wraps a cached value with its last access time, which both construction and getItem refresh;
 * isOutdated compares that time against a maximum age.
 */
package com.elrafen.cache;

public class CachedItem<T> implements Comparable<CachedItem<T>> {
	private long lastAccessTime;
	protected T item;
	
	public CachedItem(T v) {
		lastAccessTime = System.currentTimeMillis();
		item = v;
	}
	
	public boolean isOutdated(long maxAge) {
		long now = System.currentTimeMillis();
		return (now - lastAccessTime) >= maxAge;
	}
	
	public T getItem() { 
		lastAccessTime = System.currentTimeMillis();
		return item; 
	}
	public long getLastAccessTime() { return lastAccessTime; }

	/**
	 * Sorts the most recently accessed items first, because an earlier time compares as greater.
	 */
	@Override
	public int compareTo(CachedItem<T> b) {
		if (lastAccessTime == b.lastAccessTime) return 0;
		return (lastAccessTime < b.lastAccessTime) ? 1 : -1;
	}
	
	public void willRemoveFromCache() {

	}
}
