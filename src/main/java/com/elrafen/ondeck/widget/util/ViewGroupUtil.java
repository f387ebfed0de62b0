/*
 * Helpers to collect descendant views of a given type and to set or read the text of a TextView
 * found by id. Ids that are missing or point to a non-TextView are ignored when setting text and
 * give null when reading.
 */
package com.elrafen.ondeck.widget.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewGroupUtil {
	public static <T> ArrayList<T> findChildViewsOfType(ViewGroup container, Class<T> type) {
		ArrayList<T> rv = new ArrayList<T>();
		
		recursiveFindChildViewsOfType(rv, container, type);
		
		return rv;
	}
	
	/**
	 * Depth-first in child order; a ViewGroup that matches the type is added, but its own children
	 * are not searched.
	 */
	private static <T> void recursiveFindChildViewsOfType(ArrayList<T> soFar, ViewGroup container, Class<?> type) {
		if (container.getChildCount() == 0)
			return;
		
		@SuppressWarnings("unchecked")
		T child;
		int n = container.getChildCount();
		for (int i = 0; i < n; i++) {
			View c = container.getChildAt(i);
			if (type.isInstance(c)){
				child = (T) c;
				soFar.add(child);
			}
			else if (c instanceof ViewGroup) {
				recursiveFindChildViewsOfType(soFar, (ViewGroup) c, type);
			}
		}
	}

	/**
	 * Does nothing when the id is absent or the view is not a TextView.
	 */
	public static void putText(View viewGroup, int viewID, String text) {
		View v = viewGroup.findViewById(viewID);
		if (v instanceof TextView)
			((TextView) v).setText(text);
	}

	public static void putText(View viewGroup, int viewID, String text, int color) {
		View v = viewGroup.findViewById(viewID);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setText(text);
			tv.setTextColor(color);
		}
	}
	
	/**
	 * Returns null when the id is absent or the view is not a TextView.
	 */
	public static String getText(View viewgroup, int textViewId) {
		View v = viewgroup.findViewById(textViewId);
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		} else {
			return null;
		}
	}
}
