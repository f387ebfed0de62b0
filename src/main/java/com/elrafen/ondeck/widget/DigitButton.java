/*
 * Each button is worth its digit times its place value when checked. Among siblings in the same
 * parent, buttons with the same multiplier act as a radio group. With the tens "4" and the ones
 * "7" checked, the picker's sum is 40 + 7 = 47.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elrafen.ondeck.util.AndroidXMLUtilFactory;
import com.elrafen.ondeckparent.R;

/**
 * A checkable digit of a number picker. Its text is the digit and its multiplier attribute the
 * place value, so the "4" of the tens row is worth 40 when checked. Checking one digit unchecks
 * the other digits of the same place value in its parent, and a tap never unchecks, as with radio
 * buttons: the picker's number is the sum of getValue() over its buttons.
 */
public class DigitButton extends CompoundButton {
	/**
	 * Defaults to 1 for a button built in code. The attribute lookup also falls back to 1.
	 */
	private int multiplier = 1;

	public DigitButton(Context context) {
		super(context);
		TUTextView.setFont(this, context);
	}

	public DigitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the first attribute of the DigitButton styleable, and 1 when it is absent.
		multiplier = AndroidXMLUtilFactory.getInstance().getIntFromAttributes(context, attrs, R.styleable.DigitButton, 0, 1);
		TUTextView.setFont(this, context);
	}

	public DigitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		multiplier = AndroidXMLUtilFactory.getInstance().getIntFromAttributes(context, attrs, R.styleable.DigitButton, 0, 1);
		TUTextView.setFont(this, context);
	}

	/**
	 * The digit times the multiplier; 0 when the text is not a digit.
	 */
	public int getValueWhenChecked() {
		int digit = 0;
		try {
			// Trimming accepts padded labels. " 4 " with multiplier 10 gives 40, while "x" gives 0
			// * 10 = 0.
			digit = Integer.parseInt(getText().toString().trim());
		} catch (NumberFormatException e) {
			digit = 0;
		}
		return digit * multiplier;
	}

	public int getValue() {
		return isChecked() ? getValueWhenChecked() : 0;
	}

	@Override
	public void toggle() {
		// A tap on a checked button does nothing, so a place stays chosen once a digit is picked.
		// setChecked(false) from code can still clear it.
		if (!isChecked()) {
			setChecked(true);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// Siblings are touched only when this button turns from unchecked to checked. Unchecking,
		// or checking an already checked button, leaves them alone. Buttons in other parents are
		// never grouped with this one.
		if (checked && !isChecked() && getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				View v = parent.getChildAt(i);
				// The sibling's own call passes false, so it does not walk the siblings again.
				if (v != this && v instanceof DigitButton && ((DigitButton) v).multiplier == multiplier) {
					((DigitButton) v).setChecked(false);
				}
			}
		}
		// Siblings are cleared before this button is checked, so their change listeners fire
		// before this button's listener.
		super.setChecked(checked);
	}
}
