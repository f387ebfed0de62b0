/*
 * Button that shows and cycles one Tally's attendance credit, stored as quarters in
 * creditQuarters. setTally must run before the first click; it binds the tally, change listener
 * and direction and draws the current state. Each click moves to the next state, writes it back,
 * redraws, then notifies the listener.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeckparent.R;

public class TallyButton extends Button implements View.OnClickListener {
	private Tally tally;
	private TallyChangeListener listener;
	private boolean clockwise;

	public interface TallyChangeListener {
		public void tallyChanged(Tally t);
	}

	static enum Credit {
		Absent(0), Quarter(1), Half(2), ThreeQuarters(3), Present(4), Excused(5);

		int value;

		Credit(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any value outside 0 to 5 maps to Absent, so a stored 7 is shown and cycled as Absent.
		 */
		public static Credit toCredit(int value) {
			for (Credit c : Credit.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return Credit.Absent;
		}

		public String getLabelText(Resources r, boolean excused) {
			// Absent reads excused or out depending on the tally's excused flag, Excused always
			// reads excused, and partial or full credit shows no text because the background
			// drawable shows it.
			return value == 0 ? (excused ? r.getString(R.string.excused) : r
					.getString(R.string.out)) : (value == 5 ? r
					.getString(R.string.excused) : "");
		}

		public int getBackgroundResource() {
			// Absent and Excused keep 0, and setBackgroundResource(0) clears the background.
			int rv = 0;
			switch (value) {
			case 1:  // quarter
				rv = R.drawable.quarter_inset;
				break;
			case 2:  // half
				rv = R.drawable.half_inset;
				break;
			case 3:  // three quarters
				rv = R.drawable.three_quarters_inset;
				break;
			case 4: // present
				rv = R.drawable.check_inset;
				break;
			}
			return rv;
		}
	}
	private void updateLabel(Credit state) {
		setText(state.getLabelText(getResources(),
				tally.excused.get()));
		setBackgroundResource(state.getBackgroundResource());
	}

	public TallyButton(Context context) {
		super(context);
		clockwise = false;
		setOnClickListener(this);
	}

	public TallyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		clockwise = false;
		setOnClickListener(this);
	}

	public TallyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clockwise = false;
		setOnClickListener(this);
	}

	public void setTally(Tally t, TallyChangeListener l, boolean clockwise) {
		tally = t;
		listener = l;
		this.clockwise = clockwise;
		Credit state = Credit.toCredit(tally.creditQuarters.get());
		updateLabel(state);
	}

	@Override
	public void onClick(View v) {
		// v is this button, since each constructor registers the button as its own click listener.
		TallyButton b = (TallyButton) v;
		Credit state = Credit.toCredit(b.tally.creditQuarters.get());
		// Clockwise cycles Absent, ThreeQuarters, Half, Quarter, Excused, Present, Absent;
		// otherwise Absent, Present, ThreeQuarters, Half, Quarter, Excused, Absent.
		switch (state) {
		case Absent:
			state = clockwise ? Credit.ThreeQuarters : Credit.Present;
			break;
		case Quarter:
			state = Credit.Excused;
			break;
		case Half:
			state = Credit.Quarter;
			break;
		case ThreeQuarters:
			state = Credit.Half;
			break;
		case Present:
			state = clockwise ? Credit.Absent : Credit.ThreeQuarters;
			break;
		case Excused:
			state = clockwise ? Credit.Present : Credit.Absent;
			break;
		}
		b.tally.creditQuarters.set(state.getValue());
		updateLabel(state);
		// listener is called without a null check, so setTally must be given a real listener
		// before any click.
		listener.tallyChanged(b.tally);
	}
}
