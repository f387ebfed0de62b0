/*
 * TUTextView for swim times whose setDisplayData turns an Integer into time text with
 * TimeString.toStringFromHS and anything else, null included, into the no_time string.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeckparent.R;

public class TimeLabel extends TUTextView {

	public TimeLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimeLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeLabel(Context context) {
		super(context);
	}

	@Override 
	public String toString() {
		return "TimeLabel: " + (getText() != null ? getText().toString() : "(no text)");
	}
	
	@Override
	public boolean setDisplayData(Object obj) {
		String noTime = getResources().getString(R.string.no_time);
		if (obj instanceof Integer) {
			setText(TimeString.toStringFromHS((Integer) obj, 1, noTime));
		} else {
			setText(noTime);
		}
		// Returning true tells callers the text is set here, unlike TUTextView, which returns
		// false.
		return true;
	}
}
