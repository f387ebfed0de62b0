/*
 * Declares lookups of view XML attributes, either by attribute name or by a styleable array and
 * index, most of them falling back to a supplied default. AndroidXMLUtilImpl reads them through
 * the Android runtime, and AndroidXMLUtilMock serves JVM runs that only have the raw attributes.
 */
package com.elrafen.ondeck.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Low-level code requiring alternative implementations for JVM vs Android 
 * environments.
 * 
 */
public interface AndroidXMLUtil {
	public int getResIDFromAttribute(AttributeSet attrs, String name, int defaultValue);
	public int getIntFromAttribute(AttributeSet attrs, String name, int defaultValue);
	public String getStringFromAttribute(AttributeSet attrs, String name, String defaultValue);
	/**
	 * The styled variants take the styleable array and an index into it, not an attribute id.
	 */
	public CharSequence getStringFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, String defaultValue);
	public boolean getBooleanFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, boolean defaultValue);
	public int getIntFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute, int defaultValue);
	public Drawable getDrawableFromAttributes(Context context, AttributeSet attrs, int[] viewStyles, int viewAttribute);
}
