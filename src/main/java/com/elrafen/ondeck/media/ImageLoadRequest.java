/*
 * Describes one thumbnail load: the full image file, the scaled file for a target size, and the
 * owner identity used to fetch a missing full image from the server. Instances act as cache keys,
 * so equality and hashing use only the size and the full file. LoadThumbnailTask reads the files
 * and owner fields, and isScaledImageOutdated decides whether an existing thumbnail can be reused.
 */
package com.elrafen.ondeck.media;

import com.elrafen.constants.MediaType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;

import java.io.File;
import java.util.Locale;

public class ImageLoadRequest {

	private static final String TAG = "ImageLoadRequest";

	private final int desiredWidth;
	private final int desiredHeight;
	
	private final File fullImageFile;
	private final File scaledImageFile;

	// owner of the media, used to fetch the full image from the server when it is missing locally
	private final long ownerDbid;
	private final MediaType ownerType;
	private final int ordinal;
	
	public ImageLoadRequest(int desiredWidth, int desiredHeight, File fullImage, File scaledImage,
							MediaType ownerType, long ownerDbid, int ordinal) {
		this.desiredWidth = desiredWidth;
		this.desiredHeight = desiredHeight;
		this.fullImageFile = fullImage;
		this.scaledImageFile = scaledImage;
		this.ownerDbid = ownerDbid;
		this.ownerType = ownerType;
		this.ordinal = ordinal;
	}

	/**
	 * Allow for image loads that don't have any remote mapping.
	 */
	public ImageLoadRequest(int desiredWidth, int desiredHeight, File fullImage, File scaledImage) {
		this.desiredWidth = desiredWidth;
		this.desiredHeight = desiredHeight;
		this.fullImageFile = fullImage;
		this.scaledImageFile = scaledImage;
		this.ownerDbid = 0;
		// A null owner type tells LoadThumbnailTask not to attempt a server fetch when the full
		// file is missing.
		this.ownerType = null;
		this.ordinal = 0;
	}
	
	/**
	 * Derives both files from POM using the media file's extension. The full file uses a null
	 * suffix and the scaled file uses the thumbnail suffix for w by h, so each size gets its own
	 * thumbnail file.
	 */
	public ImageLoadRequest(POM pom, MediaFile mf, int w, int h) {
		desiredWidth = w;
		desiredHeight = h;
		fullImageFile = pom.getFile(mf, null, mf.extension.get());
		scaledImageFile = pom.getFile(mf, mf.getThumbnailSuffix(w, h), mf.extension.get());
		
		ownerType = mf.getMediaType();
		ownerDbid = mf.ownerDbid.get();
		ordinal = mf.ordinal.get();
	}
	
	public int getDesiredWidth() {
		return desiredWidth;
	}
	
	public int getDesiredHeight() {
		return desiredHeight;
	}
	
	/**
	 * Hashes only height, width and the full file, matching equals, so two requests for the same
	 * image at the same size hit the same cache entry even when their owner fields differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + desiredHeight;
		result = prime * result + desiredWidth;
		result = prime * result
				+ ((fullImageFile == null) ? 0 : fullImageFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageLoadRequest other = (ImageLoadRequest) obj;
		if (desiredHeight != other.desiredHeight)
			return false;
		if (desiredWidth != other.desiredWidth)
			return false;
		if (fullImageFile == null) {
			if (other.fullImageFile != null)
				return false;
		} else if (!fullImageFile.equals(other.fullImageFile))
			return false;
		return true;
	}

	protected File getFullImageFile() {
		return fullImageFile;
	}

	protected File getScaledImageFile() {
		return scaledImageFile;
	}

	/**
	 * Returns true when the thumbnail is older than the full image, or when the full image's time
	 * is 0, which File.lastModified reports for a missing file. For example, full 2000 and scaled
	 * 1500 gives true, and a missing scaled file reads 0 and also gives true.
	 */
	public boolean isScaledImageOutdated() {
		long lastModFull = fullImageFile.lastModified();
		long lastModScaled = scaledImageFile.lastModified();
		
		long fullDate = fullImageFile != null ? lastModFull : 0L;
		long scaledDate = scaledImageFile != null ? lastModScaled : 1L;

		return scaledDate < fullDate || fullDate == 0L;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%s at %dx%d, %s, %d, %d",
							 fullImageFile, desiredWidth, desiredHeight, ownerType, ownerDbid, ordinal);
	}

	public MediaType getOwnerType() {
		return ownerType;
	}

	public long getOwnerDbid() {
		return ownerDbid;
	}

	public int getOrdinal() {
		return ordinal;
	}

}
