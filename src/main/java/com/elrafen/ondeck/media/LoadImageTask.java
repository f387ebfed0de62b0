package com.elrafen.ondeck.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;

import java.io.File;
import java.util.Date;

/**
 * Loads a media file's image, fetching it from the server when an update
 * check is due, and assigns it to the target ImageView.
 * 
 */
public class LoadImageTask extends AsyncTask<MediaFile, Integer, Bitmap> {
	private static final String TAG = "LoadImageTask";
	private POM pom;
	private ImageView target;
	
	public LoadImageTask(POM pom, ImageView target) {
		this.pom = pom;
		this.target = target;
	}
	
	@Override
	protected Bitmap doInBackground(MediaFile...params) {
		Bitmap bitmap;
		try {
			MediaFile mediaFile = params[0];
			// Decodes the full image, not a thumbnail, so a large file is loaded at full size.
			File path = pom.getFile(mediaFile, null, mediaFile.extension.get());
			if(mediaFile.shouldCheckForUpdate(pom)) {
				if (mediaFile.ownerType.get() != null) {
					// Zero as last-modified when the file is missing, so the server fetch is
					// unconditional.
					long lastModified = path.exists() ? path.lastModified() : 0;
				
					if(!MediaFileUtil.fetchMediaFromServer(mediaFile.getMediaType(),
							mediaFile.ownerDbid.get(),
							mediaFile.ordinal.get(),
								path, lastModified)) {
						Log.e(TAG, "Unable to retrieve Media from Server: type=" + mediaFile.ownerType.get() + ", id=" + mediaFile.ownerDbid.get());
						return null;
					} else {
						// The check time advances only after a successful fetch, so a failed fetch
						// is retried on the next load.
						mediaFile.checkTime.set(new Date());
					}
				}
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		} catch (Exception e) {
			Log.e(TAG, "Loading failed", e);
			bitmap = null;
		} 
		return bitmap;
	}
	
	/**
	 * Load the image from the given image file and assign it to the target
	 * ImageView.  Synchronous behavior.
	 * 
	 * @param imageFile	image file containing image data
	 */
	public void loadAndAssignImage(File imageFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		onPostExecute(image);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (target != null) {
			target.setMaxWidth(target.getWidth());
			target.setMaxHeight(target.getHeight());
			target.setAdjustViewBounds(true);
			target.setScaleType(ImageView.ScaleType.FIT_CENTER);
			target.setImageBitmap(result);
		}
	}
}
