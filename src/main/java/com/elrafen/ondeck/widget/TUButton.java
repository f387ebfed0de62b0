/*
 * Button that applies the shared TUTextView font, records the name from its XML onClick attribute
 * as its callback method, and carries a string value that the getters parse on demand.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.elrafen.ondeck.util.AndroidXMLUtilFactory;

public class TUButton extends Button implements CallbackSupport, ValueWidget {
	private String callbackMethod = "";

	public TUButton(Context context) {
		// When the button is built in code, the callback method stays empty.
		super(context);
		TUTextView.setFont(this, context);
	}

	public TUButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCallbackMethod(AndroidXMLUtilFactory.getInstance()
				.getStringFromAttribute(attrs, "onClick", ""));
		TUTextView.setFont(this, context);
	}

	public TUButton(Context context, AttributeSet attrs, int defStyle) {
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
	 * Throws NumberFormatException when the value is null or not an integer; the defaulting
	 * overload avoids that.
	 */
	@Override
	public int getValueAsInt() {
		return Integer.parseInt( value );
	}

	public long getValueAsLong() {
		return Long.parseLong( value );
	}

	/**
	 * For example, "12" gives 12, while null or "abc" gives defaultValue.
	 */
	@Override
	public int getValueAsInt( int defaultValue ) {
		try {
			defaultValue = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	String value = null ;
	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
