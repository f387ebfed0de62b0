/*
 * Holds one cache entry. The constructor starts a LoadThumbnailTask at once, and the task reports
 * back through loadComplete or loadFailed. Both hand the outcome to every queued listener, then
 * clear the list so each listener is told once. isLoading is true while a task is set and not
 * finished, and cancelLoad stops the task when the cache drops the slot.
 */
package com.elrafen.ondeck.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.LinkedList;

class ImageSlot {
	private LoadThumbnailTask task = null;
	private Bitmap bitmap = null;

	private final LinkedList<ImageLoadListener> listeners = new LinkedList<>();

	private final ImageLoadRequest request;

	ImageSlot(ImageLoadRequest request) {
		this.request = request;
		task = new LoadThumbnailTask(this);
		task.execute(new Object[]{null});
	}

	public void addLoadListener(ImageLoadListener imageListener) {
		if (imageListener != null) {
			listeners.add(imageListener);
		}
	}

	synchronized void loadComplete(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Clearing the task makes isLoading false, so ImageCache then returns the stored bitmap
		// directly.
		this.task = null;
		for(ImageLoadListener listener : listeners) {
			listener.imageLoaded(request, this.bitmap);
		}
		listeners.clear();
	}

	public synchronized void cancelLoad() {
		if(task != null) {
			task.cancel(true);
			task = null;
		}
	}

	protected synchronized ImageLoadRequest getRequest() {
		return request;
	}

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	synchronized boolean isLoading() {
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}

    public void loadFailed() {
        this.task = null;
        this.bitmap = null;
        for(ImageLoadListener listener : listeners) {
            listener.imageLoadFailed(request);
        }
        listeners.clear();
    }
}
