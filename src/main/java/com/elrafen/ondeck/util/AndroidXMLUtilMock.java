/*
 * Answers attribute lookups in JVM runs by reading attributes by name straight from the
 * AttributeSet, with no theme or styling. Styled lookups map only index 0 of the app's own
 * styleables to fixed attribute names.
 */
package com.elrafen.ondeck.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.elrafen.ondeckparent.R;

import java.util.Arrays;

/**
 * Code to isolate XML-parsing dependencies from database/development testing
 * environments that run in JVM
 * 
 */
class AndroidXMLUtilMock implements AndroidXMLUtil {
	@Override
	public int getIntFromAttribute(AttributeSet attrs, String name, int defaultValue) {
		return attrs.getAttributeIntValue(null, name, defaultValue);
	}

	@Override
	public String getStringFromAttribute(AttributeSet attrs, String name, String defaultValue) {
		return attrs.getAttributeValue(null, name);
	}

	@Override
	public CharSequence getStringFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, String defaultValue) {
		String rv = defaultValue;
		// Index 0 of TUTextView reads format and index 0 of TUImageView reads mediaFile; any other
		// styleable or index returns defaultValue.
		if ( Arrays.equals(viewStyles, R.styleable.TUTextView) && viewAttribute == 0 ) {
			rv = attrs.getAttributeValue(null, "format");
		}
		else if ( Arrays.equals(viewStyles, R.styleable.TUImageView) && viewAttribute == 0 ) {
			rv = attrs.getAttributeValue(null, "mediaFile");
		}

		return rv;
	}

	@Override
	public boolean getBooleanFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute,
			boolean defaultValue) {
		// Every call throws, so code run this way must not ask for a styled boolean.
		throw new RuntimeException("Unsupported attribute");
	}

	@Override
	public int getIntFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, int defaultValue) {
		int rv = defaultValue;
		// At index 0, any styleable is read as the multiplier attribute.
		if ( viewAttribute == 0 ) {
			rv = attrs.getAttributeIntValue(null, "multiplier", defaultValue);
		}
		return rv;
	}

	@Override
	public Drawable getDrawableFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute) {
		Drawable rv = null;
		if ( Arrays.equals(viewStyles, R.styleable.TUImageView) && viewAttribute == 0 ) {
			// mediaFile is read as a drawable resource id and defaults to swimmerdetail_nophoto
			// when it is absent.
			rv = context.getResources().getDrawable(attrs.getAttributeIntValue(null, "mediaFile", R.drawable.swimmerdetail_nophoto));
		}
		return rv;
	}

	@Override
	public int getResIDFromAttribute(AttributeSet attrs, String name, int defaultValue) {
		// Ignores the set and the name and always returns defaultValue.
		return defaultValue;
	}
}
