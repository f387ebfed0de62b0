package com.elrafen.ondeck.media;

import android.graphics.Bitmap;

/**
 * Listener instance that gets notified of a completed (or failed)
 * image load.  Meant for use with the ImageCache class.
 *
 */
public interface ImageLoadListener {
	/**
	 * Called from the load task's completion path once the thumbnail bitmap is available.
	 */
	public void imageLoaded(ImageLoadRequest request, Bitmap image);
	/**
	 * Called when the thumbnail load throws; listeners are cleared afterwards.
	 */
	public void imageLoadFailed(ImageLoadRequest request);
}
