/*
 * A compound button whose label follows its checked state through the setChecked override. A
 * separate listener is called only from performClick.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.elrafen.ondeckparent.R;

/**
 * A two-state button that shows whether a volunteer got credit for a job: "In" when checked,
 * "Out" when not. The listener hears only the user's taps, not setChecked, so a row can be filled
 * without reporting a change.
 */
public class CreditButton extends CompoundButton {

	public enum Credit {
		Out, In
	}

	public interface OnCreditChangedListener {
		void onCreditChanged(View v, Credit c);
	}

	private OnCreditChangedListener listener;

	public CreditButton(Context context) {
		super(context);
		TUTextView.setFont(this, context);
		updateLabel();
	}

	public CreditButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TUTextView.setFont(this, context);
		updateLabel();
	}

	public CreditButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TUTextView.setFont(this, context);
		updateLabel();
	}

	public void setOnCreditChangedListener(OnCreditChangedListener l) {
		listener = l;
	}

	private Credit getCredit() {
		return isChecked() ? Credit.In : Credit.Out;
	}

	@Override
	public void setChecked(boolean checked) {
		// The parent call runs first, so updateLabel reads the new state.
		super.setChecked(checked);
		updateLabel();
	}

	/**
	 * A tap toggles the state, runs any click listener, then reports the new credit.
	 */
	@Override
	public boolean performClick() {
		// CompoundButton.performClick toggles through setChecked before running the click
		// listener, so the label already shows the new state when the credit listener is told.
		boolean handled = super.performClick();
		// setChecked called from code never passes through here, which is why filling a row
		// reports nothing.
		if (listener != null) {
			listener.onCreditChanged(this, getCredit());
		}
		return handled;
	}

	private void updateLabel() {
		// Passes a string resource id, so the label is taken from the app's resources.
		setText(isChecked() ? R.string.in : R.string.out);
	}
}
