/*
 * Implements FormattedLayout with a recursive, type-filtered walk of the view tree. Each call
 * walks the tree again, so the cost grows with the number of views on every call.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A LinearLayout row root for ViewFormatParser. The views are looked up depth-first, in child
 * order, on every call, so a row whose children change still reports them all; the rows of a list
 * inside the layout belong to the list's adapter and are left out.
 */
public class FormattedLinearLayout extends LinearLayout implements FormattedLayout {

	public FormattedLinearLayout(Context context) {
		super(context);
	}

	public FormattedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public TUTextView[] getFormattedViews() {
		ArrayList<TUTextView> views = new ArrayList<TUTextView>();
		collect(this, TUTextView.class, views);
		// Always returns an array, empty when nothing matches, never null.
		return views.toArray(new TUTextView[views.size()]);
	}

	@Override
	public TUImageView[] getImageViews() {
		ArrayList<TUImageView> views = new ArrayList<TUImageView>();
		collect(this, TUImageView.class, views);
		return views.toArray(new TUImageView[views.size()]);
	}

	private static <T> void collect(ViewGroup group, Class<T> type, ArrayList<T> found) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A matching view is taken as it is, and its own children are not searched.
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof ViewGroup && !(child instanceof AdapterView)) {
				collect((ViewGroup) child, type, found);
			}
		}
	}
}
