/*
 * Associates a photo size with a pixel count, 1280 for UPLOAD, read through getSize.
 */
package com.elrafen.constants;

public enum PhotoSize {
	UPLOAD(1280);
	private int maxpix;
	PhotoSize(int pixels) {
		maxpix = pixels;
	}
	public int getSize() {
		return maxpix;
	}
}
