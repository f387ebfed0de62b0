/*
 * RadioButton that carries a value from its value attribute, kept both as text and as an int, plus
 * an onClick callback name, and uses the shared Helvetica font.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.elrafen.ondeck.util.AndroidXMLUtil;
import com.elrafen.ondeck.util.AndroidXMLUtilFactory;

public class TURadioButton extends RadioButton implements ValueWidget,
		CallbackSupport {
	
	private AndroidXMLUtil xmlUtil = AndroidXMLUtilFactory.getInstance();
	private String callbackMethod = "";
	private String stringValue = "";
	private int intValue = 0;

	public TURadioButton(Context context) {
		super(context);
		TUTextView.setFont(this, context);
	}

	public TURadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(attrs);
		TUTextView.setFont(this, context);
	}

	public TURadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
		TUTextView.setFont(this, context);
	}

	private void initFromAttributes(AttributeSet attrs) {
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));

		//initialize string and int representations of the value
		stringValue = xmlUtil.getStringFromAttribute(attrs, "value", "");
		// The same value attribute feeds both fields; 0 is the int default when the attribute is
		// absent.
		intValue = xmlUtil.getIntFromAttribute(attrs, "value", 0);
	}

	private void setCallbackMethod(String callbackMethod) {
		this.callbackMethod = callbackMethod;
	}

	public String getCallbackMethod() {
		return callbackMethod;
	}

	public int getValueAsInt() {
		return intValue;
	}

	public String getValueAsString() {
		return stringValue;
	}

	public void setValue(String value) {
		stringValue = value;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			// Integer.MIN_VALUE marks a value that is not a number, null included: after
			// setValue("abc"), getValueAsInt(3) returns 3 while getValueAsInt() returns the marker
			// itself; after setValue("7") both return 7.
			intValue = Integer.MIN_VALUE;
		}
	}

	public int getValueAsInt(int defaultValue) {
		return intValue != Integer.MIN_VALUE ? intValue : defaultValue;
	}

}
