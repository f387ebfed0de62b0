package com.elrafen.ondeck.media;

import android.graphics.Bitmap;

import com.elrafen.cache.CachedItem;
import com.elrafen.cache.CachedItemFactory;
import com.elrafen.cache.FiniteLRUCache;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;

/**
 * Process-wide cache of thumbnail slots keyed by request, holding at most 50 images that expire
 * after one minute.
 */
public class ImageCache implements CachedItemFactory<ImageSlot> {
	private final static ImageCache cache = new ImageCache();
	
	private final FiniteLRUCache<ImageLoadRequest, ImageSlot> realCache;
	
	private static final int HITS_BEFORE_CHECK = 5;
	private static final int MAX_IMAGES = 50;
	private static final int MAX_IMAGE_LIFETIME = 60 * 1000; // 1 minute
	
	private ImageCache() {
		realCache = new FiniteLRUCache<ImageLoadRequest, ImageSlot>(MAX_IMAGES, HITS_BEFORE_CHECK, MAX_IMAGE_LIFETIME, this);
	}
	
	public static ImageCache getSharedCache() {
		return cache;
	}

	@Override
	public CachedItem<ImageSlot> wrapItem(final ImageSlot obj) {
		return new CachedItem<ImageSlot>(obj) {

			@Override
			public void willRemoveFromCache() {
				// Evicted slots stop their background load so a dropped slot does no further
				// decoding work.
				obj.cancelLoad();
			}
		};
	}
	
	/**
	 * Returns the bitmap only when already loaded; otherwise null, and the listener is told later.
	 * A listener passed on a pending hit is added to the pending slot.
	 */
	public synchronized Bitmap getScaledImage(POM pom, MediaFile mf, int w, int h, ImageLoadListener imageListener) {
		ImageLoadRequest r = new ImageLoadRequest(pom, mf, w, h);
		
		ImageSlot slot = realCache.get(r);
		// A slot that is not loading is replaced when its load failed or its thumbnail is stale,
		// starting a fresh load.
		if (slot == null || (!slot.isLoading() && (slot.getBitmap() == null || r.isScaledImageOutdated()))) { // load new image
			slot = new ImageSlot(r);
			slot.addLoadListener(imageListener);
			realCache.put(r, slot);
		} else if (slot.getBitmap() != null) {
			return slot.getBitmap();
		} else {
			slot.addLoadListener(imageListener);
		}
		return null;
	}
}
