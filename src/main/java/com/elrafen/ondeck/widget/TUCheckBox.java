/*
 * CompoundButton that applies the shared TUTextView font, keeps the name from its XML onClick
 * attribute as its callback method, and holds an untyped value object whose getters cast it.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;

import com.elrafen.ondeck.util.AndroidXMLUtilFactory;

public class TUCheckBox extends CompoundButton implements CallbackSupport {
	private String callbackMethod = "";

	public TUCheckBox(Context context) {
		super(context);
		TUTextView.setFont(this, context);
	}

	public TUCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCallbackMethod(AndroidXMLUtilFactory.getInstance()
				.getStringFromAttribute(attrs, "onClick", ""));
		TUTextView.setFont(this, context);
	}

	public TUCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCallbackMethod(AndroidXMLUtilFactory.getInstance()
				.getStringFromAttribute(attrs, "onClick", ""));
		TUTextView.setFont(this, context);
	}

	private void setCallbackMethod(String callbackMethod) {
		this.callbackMethod = callbackMethod;
	}

	@Override
	public String getCallbackMethod() {
		return callbackMethod;
	}

	@Override
	public String toString() {
		return this.getText() != null ? this.getText().toString()
				: "(no text)";
	}

	/**
	 * The cast throws ClassCastException unless the value is an Integer, and unboxing a null value
	 * throws NullPointerException.
	 */
	public int getIntValue() {
		return (Integer)value;
	}

	/**
	 * setIntValue stores an Integer, so reading that value here throws ClassCastException.
	 */
	public long getLongValue() {
		return (Long)value;
	}

	/**
	 * Returns defaultValue for a null value, and logs and returns it for a value that is not an
	 * Integer.
	 */
	public int getValueAsInt(int defaultValue) {
		int result = defaultValue;
		if( value != null )
			try {
				result = (Integer)value;
			} catch (Exception e) {
				Log.d("TUCheckBox", "Invalid Integer value: " + value);
			}
		return result;
	}

	/**
	 * Returns null for a null value and throws ClassCastException for an Integer.
	 */
	public String getValueAsString() {
		return (String)value;
	}

	Object value = null ;
	public void setValue(Object value) {
		this.value = value;
	}	

	public void setIntValue(int value) {
		this.value = new Integer( value );
	}
}
