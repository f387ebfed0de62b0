package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A platform check box in the app's font. group and child carry the list position of the row
 * that shows it (child -1 marks a section header), for click handlers shared by many rows.
 */
public class CheckBox extends android.widget.CheckBox {
	public short group;
	public short child;

	public CheckBox(Context context) {
		super(context);
		TUTextView.setFont(this, context);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TUTextView.setFont(this, context);
	}

	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TUTextView.setFont(this, context);
	}
}
