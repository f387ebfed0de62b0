package com.elrafen.ondeck.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Loads the thumbnail for an ImageSlot, fetching the full image from the
 * server if it is missing and caching the scaled image to a file.
 * Asynchronous functionality should be evoked by a direct call to execute.  
 *
 */
public class LoadThumbnailTask extends AsyncTask<Object, Integer, Bitmap> {
	private static final String TAG = "LoadThumbnailTask";
	private final ImageSlot slot;
	
	public LoadThumbnailTask(ImageSlot slot) {
		this.slot = slot;
	}
	
	@Override
	protected Bitmap doInBackground(Object... ign) {
		ImageLoadRequest request = slot.getRequest();
		File realFile = request.getFullImageFile();
		File thumbnailFile = request.getScaledImageFile();
			
		Bitmap bitmap;
		try {
			// A missing full image is fetched only when the request has an owner; otherwise shrink
			// fails and returns null.
			if(!realFile.exists() && request.getOwnerType() != null) {
				if (!MediaFileUtil.fetchMediaFromServer(request.getOwnerType(),
									 request.getOwnerDbid(), request.getOrdinal(),
									 realFile, 0)) {
					Log.e(TAG, "Unable to retrieve Media from Server: type=" + request.getOwnerType() + ", id=" + request.getOwnerDbid());
					return null;
				}
			} 
			
			// Locks on the shared tag string so only one thumbnail is read or rebuilt at a time
			// across all tasks.
			synchronized(TAG) {
				if (thumbnailFile.exists() && !request.isScaledImageOutdated()) {
					bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				} else {
					bitmap = ImageUtil.shrink(realFile, thumbnailFile, request.getDesiredWidth(), request.getDesiredHeight());	
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to load/convert thumbnail: " + request, e);
			slot.loadFailed();
			bitmap = null;
		} 

		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result skips loadComplete, so on a fetch or decode failure without an exception
		// listeners are never notified.
		if(result != null) {
			slot.loadComplete(result);
		}
	}
}
