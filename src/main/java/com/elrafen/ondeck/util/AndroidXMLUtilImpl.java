/*
 * Reads view attributes through the Android runtime. The name-based methods scan the raw
 * AttributeSet, while the styled methods resolve values through the Context with
 * obtainStyledAttributes.
 */
package com.elrafen.ondeck.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

class AndroidXMLUtilImpl implements AndroidXMLUtil {

	@Override
	public int getResIDFromAttribute(AttributeSet attrs, String name, int defaultValue) {
		// Starts at defaultValue, so a name absent from the set, or a read that throws and is
		// logged, returns the default.
		int rv = defaultValue;
		final int count = attrs.getAttributeCount();
		for ( int i = 0; i < count; ++i ) {
			String nm = attrs.getAttributeName(i);
			// Only the first attribute with this exact name is read; the break skips any later
			// duplicate.
			if ( nm != null && nm.equals(name) ) {
				try {
					rv = attrs.getAttributeResourceValue(i, 1);
				}
				catch (Exception e) {
					// att not found
					Log.e("OnDeck", "Failed to read attribute " + name, e);
				}
				break;
			}
		}
		return rv;
	}

	@Override
	public int getIntFromAttribute(AttributeSet attrs, String name, int defaultValue) {
		int rv = defaultValue;
		final int count = attrs.getAttributeCount();
		for ( int i = 0; i < count; ++i ) {
			String nm = attrs.getAttributeName(i);
			if ( nm != null && nm.equals(name) ) {
				try {
					rv = attrs.getAttributeIntValue(i, 1);
				}
				catch (Exception e) {
					// att not found
					Log.e("OnDeck", "Failed to read attribute " + name, e);
				}
				break;
			}
		}
		return rv;
	}

	@Override
	public String getStringFromAttribute(AttributeSet attrs, String name, String defaultValue) {
		String rv = defaultValue;
		final int count = attrs.getAttributeCount();
		for ( int i = 0; i < count; ++i ) {
			String nm = attrs.getAttributeName(i);
			// Unlike the two int lookups, the string lookup ignores case when matching the name.
			if ( nm != null && nm.equalsIgnoreCase(name) ) {
				try {
					rv = attrs.getAttributeValue(i);
				}
				catch (Exception e) {
					// att not found
					Log.e("OnDeck", "Failed to read attribute " + name, e);
				}
				break;
			}
		}

		return rv;
	}

	@Override
	public CharSequence getStringFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute,
			String defaultValue) {
		String rv;
		// The TypedArray is recycled only after the value is read, because it must not be used
		// once it is returned to the pool.
		TypedArray a = context.obtainStyledAttributes(attrs, viewStyles);
		rv = a.getString(viewAttribute);
		a.recycle();
		// A missing or unset attribute makes getString return null, which is replaced by
		// defaultValue.
		return (rv != null) ? rv : defaultValue;
	}

	@Override
	public boolean getBooleanFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute,
			boolean defaultValue) {
		Boolean rv;
		TypedArray a = context.obtainStyledAttributes(attrs, viewStyles);
		rv = a.getBoolean(viewAttribute, defaultValue);
		a.recycle();
		return rv;
	}

	@Override
	public int getIntFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, int defaultValue) {
		int rv;
		TypedArray a = context.obtainStyledAttributes(attrs, viewStyles);
		rv = a.getInt(viewAttribute, defaultValue);
		a.recycle();
		return rv;
	}

	@Override
	public Drawable getDrawableFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute) {
		Drawable rv;
		TypedArray a = context.obtainStyledAttributes(attrs, viewStyles);
		// This method has no default, so an unset attribute gives a null Drawable.
		rv = a.getDrawable(viewAttribute);
		a.recycle();
		return rv;
	}
}
