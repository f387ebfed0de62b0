package com.elrafen.ondeck.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	private final static String TAG = "ImageUtil";

	private static final double ln2 = Math.log(2.0);

	/**
	 * Loads the bounds of an image.
	 *
	 * @param pathName path to image file
	 * @return an android.graphics.Point object containing the image width and height
	 */
	public static Point getImageSize (File pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		try {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load image bounds", e);
		}

		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * Loads and shrinks an image, writing the result to the thumbnail file.
	 * Code block protected by mutual exclusion; only one image will be loaded
	 * into memory at a time.
	 *
	 * @param realFile full image file
	 * @param thumbnailFile file the scaled image is written to
	 * @param tw thumbnail width
	 * @param th thumbnail height
	 *
	 * @return the resulting Bitmap image for use on the screen, or null on failure
	 */
	public static synchronized Bitmap shrink(File realFile, File thumbnailFile, int tw, int th) {
		FileOutputStream fos = null;
		try {
			Point sz = getImageSize(realFile);
			Log.d(TAG,
					String.format("Loading image of size %d x %d to thumbnail size %d x %d: %s", sz.x, sz.y, tw, th, realFile));
			double sh = ((double)sz.y) / th;
			double sw = ((double)sz.x) / tw;
			double scale;

			if (sw > sh) {
				scale = sw;
			} else {
				scale = sh;
			}
			// Rounds the scale down to a power of two for inSampleSize. Example: a 4000x3000 image
			// into 200x200 gives scale 20, sample 16, a 250x187 decode, then scaling to exactly
			// 200x150.
			double sample = Math.pow(2.0d, Math.floor((Math.log(scale) / ln2)));

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A scale below 1 yields a sample of 0, which the decoder treats as 1, so small images
			// are enlarged by createScaledBitmap.
			options.inSampleSize = (int)sample;

			Bitmap intermediateImage = BitmapFactory.decodeFile(realFile.getAbsolutePath(), options);

			if (intermediateImage == null) {
				Log.e(TAG, "Unable to decode image " + realFile.getAbsolutePath());
				return null;
			}

			// Dividing by the larger ratio keeps the aspect ratio and fits both dimensions within
			// the target box.
			int trueWidth = (int)(sz.x / scale);
			int trueHeight = (int)(sz.y / scale);
			Bitmap result = Bitmap.createScaledBitmap(
					intermediateImage, trueWidth, trueHeight, true);

			// Cache the scaled image to a file so that subsequent loads
			// can read the thumbnail instead of shrinking the full image again
			fos = new FileOutputStream(thumbnailFile);
			// JPEG at quality 65 is written regardless of the source extension, which the
			// thumbnail file name keeps.
			result.compress(Bitmap.CompressFormat.JPEG, 65, fos);
			return result;
		} catch (Exception e) {
			Log.e(TAG, "Failed to load/convert thumbnail", e);
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem closing file", e);
				}
			}
		}
	}
}
