package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elrafen.ondeck.widget.util.ViewGroupUtil;

import java.util.ArrayList;

/**
 * A LinearLayout row root for ViewFormatParser. The views are looked up depth-first, in child
 * order, on every call, so a row whose children change still reports them all.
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
		ArrayList<TUTextView> views = ViewGroupUtil.findChildViewsOfType(this, TUTextView.class);
		return views.toArray(new TUTextView[views.size()]);
	}

	@Override
	public TUImageView[] getImageViews() {
		ArrayList<TUImageView> views = ViewGroupUtil.findChildViewsOfType(this, TUImageView.class);
		return views.toArray(new TUImageView[views.size()]);
	}
}
