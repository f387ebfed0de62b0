/*
 * ToggleButton with the shared Helvetica font, empty on and off labels, and an onClick callback
 * name read from XML.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.elrafen.ondeck.util.AndroidXMLUtil;
import com.elrafen.ondeck.util.AndroidXMLUtilFactory;

public class TUToggleButton extends ToggleButton implements CallbackSupport{
	private AndroidXMLUtil xmlUtil = AndroidXMLUtilFactory.getInstance();
	private String callbackMethod = "";

	public TUToggleButton(Context context) {
		// Without attributes callbackMethod stays at its empty default.
		super(context);
		TUTextView.setFont(this, context);
		setTextOn("");
		setTextOff("");
		// Re-applying the current checked state makes ToggleButton refresh its shown text from the
		// on/off labels just set to empty, so the button shows no text.
		setChecked(isChecked());
	}

	public TUToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));
		TUTextView.setFont(this, context);
		setTextOn("");
		setTextOff("");
		setChecked(isChecked());
	}

	public TUToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));
		TUTextView.setFont(this, context);
		setTextOn("");
		setTextOff("");
		setChecked(isChecked());
	}
	
	private void setCallbackMethod(String callbackMethod) {
		this.callbackMethod = callbackMethod;
	}
	
	@Override
	public String getCallbackMethod() {
		return callbackMethod;
	}

}
