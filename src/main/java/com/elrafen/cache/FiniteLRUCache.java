package com.elrafen.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Size- and age-bounded cache. Eviction happens only during get or put, when hit decides to flush.
 */
public class FiniteLRUCache<S, T> {
	private HashMap<S, CachedItem<T>> cache = new HashMap<S, CachedItem<T>>();
	private int hits = 0;
	private int HITS_PER_FLUSH = 100;
	private long max_item_age = 30000; // 30 seconds
	private int max_items_stored = 5;
	private CachedItemFactory<T> factory = new LRUCachedItemFactory<T>();
	private long nextForcedFlushTime;

	public FiniteLRUCache(int max_items, int hits_per_flush, long maxAge) {
		// At least 2 items are required.
		if (max_items < 2)
			throw new RuntimeException(
					"You must allow at least 2 things in a cache!");
		max_items_stored = max_items;
		HITS_PER_FLUSH = hits_per_flush;
		max_item_age = maxAge;
		// Forces a flush after maxAge even when few hits have arrived.
		nextForcedFlushTime = System.currentTimeMillis() + maxAge;
	}

	protected void setFactory(CachedItemFactory<T> f) {
		factory = f;
	}

	public FiniteLRUCache(int max_items, int hits_per_flush, long maxAge,
			CachedItemFactory<T> itemFactory) {
		this(max_items, hits_per_flush, maxAge);
		factory = itemFactory;
	}

	/**
	 * Returns null for a missing entry and also for one older than max_item_age. The age check is
	 * made before reading refreshes the access time.
	 */
	public synchronized T get(S key) {
		CachedItem<T> cacheItem = cache.get(key);
		boolean outdated = cacheItem != null && cacheItem.isOutdated(max_item_age);
		Object o = (cacheItem != null && !outdated) ? cache.get(key).getItem() : null;
		// Runs even on a miss, so lookups alone can trigger a flush.
		hit(key);
		return outdated ? null
				: (T) o;
	}

	public synchronized void put(S key, T obj) {
		// Make the item
		cache.put(key, factory.wrapItem(obj));
		// Then see if we've also won the prize of a flush
		hit(key);
	}

	private boolean needsFlush() {
		// Let's give 10% buffer before freaking out
		if (cache.size() > max_items_stored) {
			// Allows a 10% overshoot before flushing on size. For example, with 5 items the limit
			// is 5*110/100 = 5, so a sixth item triggers it; with 20 items the limit is 22.
			long max = (((long) max_items_stored) * 110) / 100;
			if (cache.size() > max)
				return true;
		}
		return (System.currentTimeMillis() > nextForcedFlushTime || hits >= HITS_PER_FLUSH);
	}

	private void hit(S key) {
		++hits;
		if (needsFlush()) {
			flush();
			hits = 0;
			// Restarts both the hit counter and the time-based flush window.
			nextForcedFlushTime = System.currentTimeMillis() + max_item_age;
		}
	}

	private void flush() {
		// Pull out the stale ones
		removeItemsOlderThan(max_item_age);
		// But even that might leave too many. Use LRU to trim some until we're
		// back under the cap
		long lruAge = getLRUAge();
		// Items at least as old as the (max_items_stored+1)th newest are removed, which brings the
		// count down to the cap. Ties in access time can remove more.
		removeItemsOlderThan(lruAge);
	}

	private long getLRUAge() {
		// Returning max_item_age makes the second removal pass a no-op.
		if (max_items_stored >= cache.size()) // don't need to go any further
			return max_item_age;
		CachedItem<T>[] arr = new CachedItem[cache.size()];
		int sz = cache.size();
		Iterator<CachedItem<T>> items = cache.values().iterator();
		for (int i = 0; i < sz; ++i) {
			arr[i] = items.next();
		}
		Arrays.sort(arr);
		// Because the array is sorted newest first, index max_items_stored is the first item past
		// the cap.
		return System.currentTimeMillis()
				- arr[max_items_stored].getLastAccessTime();
	}

	private void removeItemsOlderThan(long tm) {
		// Keys are gathered first, because removing from the map while iterating keySet would
		// throw.
		ArrayList<S> toDelete = new ArrayList<S>();
		for (S k : cache.keySet()) {
			CachedItem<T> item = cache.get(k);
			if (item.isOutdated(tm)) {
				toDelete.add(k);
				item.willRemoveFromCache();
			}
		}
		for (S k : toDelete) {
			cache.remove(k);
		}
		toDelete.clear();
	}

	public synchronized int size() {
		return cache.size();
	}

	/**
	 * willRemoveFromCache is not called for items cleared here.
	 */
	public synchronized void clear() {
		Log.d("FiniteLRUCache", "Clear cache");
		cache.clear();
	}
}
