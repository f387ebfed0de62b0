/*
 * ImageView whose XML attributes name a click callback, a media file column, a placeholder
 * drawable and an ordered list of conditional images, all read once during inflation. It also acts
 * as an ImageLoadListener: a loaded bitmap is put in the view through
 * MediaFileUtil.setCenteredImage, and each success or failure is then passed on to an optional
 * chained listener.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrafen.ondeck.media.ImageLoadListener;
import com.elrafen.ondeck.media.ImageLoadRequest;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.util.AndroidXMLUtil;
import com.elrafen.ondeck.util.AndroidXMLUtilFactory;
import com.elrafen.ondeckparent.R;

public class TUImageView extends ImageView implements CallbackSupport, ImageLoadListener {
	
	private AndroidXMLUtil xmlUtil = AndroidXMLUtilFactory.getInstance();
	
	private String mediaFileColumn;

	private String callbackMethod = "";

	private int[] imageIDs;

	private String[] imageConditions;

	private Drawable emptyDrawable;

	public TUImageView(Context context) {
		super(context);
		// Built from code there are no attributes, so only the placeholder is set; imageConditions
		// and imageIDs stay null and callbackMethod stays empty.
		setDefaultEmptyDrawable(context);
	}

	public TUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields(context, attrs);
	}

	public TUImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFields(context, attrs);
	}
	
	private void initFields(Context context, AttributeSet attrs) {
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));
		CharSequence val = xmlUtil.getStringFromAttributes(context, attrs, R.styleable.TUImageView, 0, null);
		if (val != null) {
			setMediaFileColumn(val.toString());
		}
		// Attribute index 1 of the TUImageView styleable holds the placeholder; when it is absent
		// the default no-photo drawable is loaded instead, so a placeholder is set either way.
		emptyDrawable = xmlUtil.getDrawableFromAttributes(context, attrs, R.styleable.TUImageView, 1);
		if (emptyDrawable == null) {
			setDefaultEmptyDrawable(context);
		}
		//parse the conditional image ids
		int cnt = 0;
		// Counts consecutive image.N.condition attributes from 0 and stops at the first missing
		// one, so a gap ends the list: with only image.0.condition and image.2.condition present,
		// cnt is 1.
		while(xmlUtil.getStringFromAttribute(attrs, "image." + cnt + ".condition", null) != null) {
			cnt++;
		}
		
		imageConditions = new String[cnt];
		imageIDs = new int[cnt];
		
		for(int idx=0;idx<cnt;idx++) {
			imageConditions[idx] = xmlUtil.getStringFromAttribute(attrs, "image." + idx + ".condition", null);
			// imageConditions and imageIDs are parallel arrays indexed alike; an entry whose
			// image.N resource attribute is absent gets id 0.
			imageIDs[idx] = xmlUtil.getResIDFromAttribute(attrs, "image." + idx, 0);
		}
	}

	private void setDefaultEmptyDrawable(Context context) {
		emptyDrawable = context.getResources().getDrawable(R.drawable.swimmer_all_view_nophoto);		
	}

	public void setMediaFileColumn(String col) {
		mediaFileColumn = col;
	}
	
	public String getMediaFileColumn()  {
		return mediaFileColumn;
	}
	
	private void setCallbackMethod(String callbackMethod) {
		this.callbackMethod = callbackMethod;
	}

	public String getCallbackMethod() {
		return callbackMethod;
	}

	public Drawable getEmptyDrawable() {
		return emptyDrawable;
	}

	public String[] getImageConditions() {
		return imageConditions;
	}

	public void setImageConditions(String[] imageConditions) {
		this.imageConditions = imageConditions;
	}

	public int[] getImageIDs() {
		return imageIDs;
	}

	public void setImageIDs(int[] imageIDs) {
		this.imageIDs = imageIDs;
	}

	public void imageLoaded(ImageLoadRequest origin, Bitmap image) {
		if (image != null) {
			// A null bitmap leaves the current image in place, yet the chained listener is still
			// told about it.
			MediaFileUtil.setCenteredImage(this, image);
		}
		if (chainedListener != null) {
			chainedListener.imageLoaded(origin, image);
		}
	}

	public void imageLoadFailed(ImageLoadRequest request) {
		if (chainedListener != null) {
			chainedListener.imageLoadFailed(request);
		}
	}

	private ImageLoadListener chainedListener;

	public ImageLoadListener getChainedListener() {
		return chainedListener;
	}

	public void setChainedListener(ImageLoadListener chainedListener) {
		this.chainedListener = chainedListener;
	}

}
