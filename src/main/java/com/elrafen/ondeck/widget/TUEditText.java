/*
 * EditText that gets the shared Helvetica typeface from TUTextView.setFont in each constructor and
 * disables long clicks, so a long press is not handled as a long click.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TUEditText extends EditText {
	
	public TUEditText(Context context) {
		super(context);
		TUTextView.setFont(this, context);
		setLongClickable(false);
	}

	public TUEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TUTextView.setFont(this, context);
		setLongClickable(false);
	}

	public TUEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TUTextView.setFont(this, context);
		setLongClickable(false);
	}
}
