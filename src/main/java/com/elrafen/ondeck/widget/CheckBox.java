/*
 * Extends the platform check box with the app font, the onClick handler name read from layout
 * attributes, and two row-position fields that adapters set.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.elrafen.ondeck.util.AndroidXMLUtilFactory;

/**
 * A platform check box in the app's font. group and child carry the list position of the row
 * that shows it (child -1 marks a section header), for click handlers shared by many rows. As the
 * TU widgets, it names in its onClick attribute the screen's handler that connectCallbacks binds.
 */
public class CheckBox extends android.widget.CheckBox implements CallbackSupport {
	/**
	 * Being shorts, group and child hold positions up to 32767.
	 */
	public short group;
	public short child;
	/**
	 * Stays "" for a box built in code, and also when the attribute is missing, because "" is the
	 * default passed to the lookup.
	 */
	private String callbackMethod = "";

	public CheckBox(Context context) {
		super(context);
		// A box built in code has no attributes, so it gets the font but never a handler name.
		TUTextView.setFont(this, context);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		callbackMethod = AndroidXMLUtilFactory.getInstance().getStringFromAttribute(attrs, "onClick", "");
		TUTextView.setFont(this, context);
	}

	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		callbackMethod = AndroidXMLUtilFactory.getInstance().getStringFromAttribute(attrs, "onClick", "");
		TUTextView.setFont(this, context);
	}

	@Override
	public String getCallbackMethod() {
		return callbackMethod;
	}
}
