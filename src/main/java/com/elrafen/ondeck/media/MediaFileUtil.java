/*
 * Provides static helpers for media files: it Base64-encodes scaled thumbnails, writes Base64 data
 * back into entity files, shows cached or later-loaded bitmaps centered in an ImageView, and
 * downloads photos from the server into local files. The download path reads shared static state.
 * The setters fill the default size and the per-type sizes, which fetchMediaFromServer reads when
 * it builds its request URI. Concurrent downloads of the same local path are kept apart through
 * the synchronized activeFetches set.
 */
package com.elrafen.ondeck.media;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.widget.ImageView;

import com.elrafen.constants.MediaType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeckparent.ConnectionProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class MediaFileUtil {
	private static final String TAG = "MediaFileUtil";
	private static final int MAX_ACTIVE = 4;

	/**
	 * Fallback request size for fetchMediaFromServer when defaultSizeForType has no entry for the
	 * type; setDefaultImageSize replaces it.
	 */
	private static int defaultImageWidth = 600; 
	private static int defaultImageHeight = 800;
	/**
	 * Per-type sizes are checked before the defaults, and a mapped type wins: NEWSPHOTO mapped to
	 * (300, 400) requests 300 by 400 instead of 600 by 800.
	 */
	private static Map<MediaType, Point> defaultSizeForType = new HashMap<MediaType, Point>();

	/**
	 * Absolute paths of the local files being downloaded right now. Access is synchronized on the
	 * set itself, so a second fetch of the same path is refused while the first runs.
	 */
	private static Set<String> activeFetches = new HashSet<String>();


	/**
	 * Bounds adjustment plus FIT_CENTER scales the bitmap to fit inside the view with its aspect
	 * ratio kept, centered.
	 */
	public static void setCenteredImage(ImageView target, Bitmap img) {
		target.setAdjustViewBounds(true);
		target.setScaleType(ImageView.ScaleType.FIT_CENTER);
		target.setImageBitmap(img);
	}

	/**
	 * Uses a 50 by 50 thumbnail.
	 */
	public static String getBase64Thumbnail(MediaFile mf, POM pom) {
		return getBase64Thumbnail(mf, pom, 50);
	}
	
	/**
	 * Builds a square size-by-size request and runs LoadThumbnailTask on it, waiting through get()
	 * before it opens the scaled file and Base64-encodes its bytes. Any exception yields an empty
	 * string, and the path is logged only if the file had already been resolved.
	 */
	public static String getBase64Thumbnail(MediaFile mf, POM pom, int size) {
		FileInputStream in = null;
		File thumb = null;
		try {
			ImageSlot slot = new ImageSlot(new ImageLoadRequest(pom, mf, size, size));
			thumb = slot.getRequest().getScaledImageFile();
			LoadThumbnailTask t = new LoadThumbnailTask(slot);
			t.execute(mf);
			t.get();
			
			in = new FileInputStream(thumb);
			return Base64.encodeStream(in);
		} catch (Exception e) {
			if (thumb != null)
				Log.e(TAG, String.format("Save of %s failed.", thumb.getAbsolutePath()), e);
			return "";
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

	}

	/**
	 * Writes the decoded data to the file pom gives for the entity and its extension, deleting any
	 * existing file first. Failures are only logged and never reported to the caller.
	 */
	public static void saveFromBase64String(MediaFile mf, POM pom, String base64data) {
		FileOutputStream out = null;
		File targetFile = null;
		try {
			targetFile = pom.getFile(mf, null, mf.extension.get());
			if (targetFile.exists()) {
				targetFile.delete();
			}
			out = new FileOutputStream(targetFile);
			
			Base64.decodeToStream(base64data, out);

		} catch (Exception e) {
			if (targetFile != null) {
				Log.e(TAG, String.format("Save of %s failed.", targetFile.getAbsolutePath()), e);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Error on close", e);
				}
			}
		}

	}

	/**
	 * A null pom, image or view makes this a no-op. A bitmap the shared cache returns at once is
	 * shown directly. One delivered later through the listener is shown the same way, and a failed
	 * load is only logged.
	 */
	public static void loadOrSetCenteredImage(POM pom, MediaFile imageFile, int w, int h, 
			final ImageView targetView) {
		if ((imageFile == null) || (pom == null) || (targetView == null)) {
			return;
		}
		Bitmap bmp = ImageCache.getSharedCache().getScaledImage(pom, imageFile, w, h, 
				new ImageLoadListener() {
					@Override
					public void imageLoaded(ImageLoadRequest origin, Bitmap image) {
						setCenteredImage(targetView, image);
					}
					
					@Override
					public void imageLoadFailed(ImageLoadRequest origin) {
						Log.d(TAG, "Image Load Failed: " + origin);
					}
				});
		if (bmp != null)
			setCenteredImage(targetView, bmp);
	}

	/** 
	 * Sets the default image size to use when no size is set for the media type.
	 * 
	 * @param size Image size to use in cases when no size is set for the media type.
	 */
	public static void setDefaultImageSize(Point size) {
		defaultImageHeight = size.y;
		defaultImageWidth = size.x;
	}
	
	public static void setDefaultMediaImageSize(MediaType type, Point size) {
		defaultSizeForType.put(type, size);
	}


	/**
	 * Downloads the media for dbid into localCopy and returns true for a saved file or an
	 * up-to-date answer. It returns false at once if another call is already fetching the same
	 * path.
	 */
	public static boolean fetchMediaFromServer(MediaType type, long dbid, int ordinal,
			File localCopy, long lastModified) {
		boolean result = false;
		String fetchKey = localCopy.getAbsolutePath();
		int nWidth = defaultImageWidth;
		int nHeight = defaultImageHeight;
		final Point typeDefaultSize = defaultSizeForType.get(type);
		if (typeDefaultSize != null) {
			nWidth = typeDefaultSize.x;
			nHeight = typeDefaultSize.y;
		}

		try {
			synchronized(activeFetches) {
				if (activeFetches.contains(fetchKey))
					return false;
				activeFetches.add(fetchKey);
			}

			ConnectionProfile server = ConnectionProfile.profileFactory.make();
			URI uri = null;

			// Only NEWSPHOTO and MEMBERPHOTO yield a URI, and member photos are requested with
			// fixed arguments rather than nWidth and nHeight.
			switch (type) {
			case NEWSPHOTO:
				uri = server.getNewsPhotoURI(dbid, ordinal, nWidth, nHeight, lastModified);
				break;
			case MEMBERPHOTO:
				uri = server.getMemberPhotoURI(dbid, 142, 142, lastModified);
				break;
			default:
				Log.e(TAG, "fetchMediaFromServer: Unhandled Media Type: " + type);
				return false;
			}
			
			Log.d(TAG, "fetchMediaFromServer: URI: " + uri.toASCIIString());
			HttpGet fetchMedia = new HttpGet(uri);
			
			HttpResponse response = HttpManager.execute(fetchMedia);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Removes the old copy, then streams the body into the file in 8192-byte chunks
				// until read returns no more data.
				localCopy.delete();
				InputStream is = response.getEntity().getContent();
				OutputStream os = new FileOutputStream(localCopy);
				byte[] buff = new byte[8192];
				int nRead;
				while ((nRead = is.read(buff)) > 0) {
					os.write(buff, 0, nRead);
				}
				os.close();
				is.close();
				Log.d(TAG, "fetchMediaFromServer: Saved Media: " + localCopy);
				result = true;
			} else if (response.getStatusLine().getStatusCode() == 800) {
				Log.i(TAG, "fetchMediaFromServer: Media already up to date: " + localCopy);
				result = true;
			} else {
				Log.e(TAG, "fetchMediaFromServer: Unable to retrieve Media: " + 
						response.getStatusLine().getStatusCode() + 
						", reason: "
						+ response.getStatusLine().getReasonPhrase());
			}
			// Clearing the key lets later calls fetch this path again; the catch block does the
			// same after an exception.
			synchronized (activeFetches) {
				activeFetches.remove(fetchKey);
			}
		} catch (Exception e) {
			Log.e(TAG, "fetchMediaFromServer: Unable to contact server to get Media File", e);
			synchronized (activeFetches) {
				activeFetches.remove(fetchKey);
			}
		}

		return result;
	}


}
