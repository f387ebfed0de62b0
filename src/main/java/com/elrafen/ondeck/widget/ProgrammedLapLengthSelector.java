/*
 * Button that steps a lap length through multiples of 25 on each click, keeping it within rules
 * set by the course type, the race length and whether the race is a relay. Every setter reruns
 * setLapLength on the current value, so the stored length always fits the latest rules. bumpLength
 * reports the result of each click to the listener when one is set.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrafen.ondeck.activities.meetentry.racetimer.LapLengthChangeListener;
import com.elrafen.ondeck.activities.meetentry.racetimer.LapLengthSelector;
import com.elrafen.ondeckparent.R;

public class ProgrammedLapLengthSelector extends TUButton implements
		LapLengthSelector, View.OnClickListener {

	private boolean shortCourse;
	private int lapLength;
	private boolean isRelay;
	private int raceLength;
	private LapLengthChangeListener lapLengthChangeListener;

	public ProgrammedLapLengthSelector(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	public ProgrammedLapLengthSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public ProgrammedLapLengthSelector(Context context) {
		super(context);
		init();

	}

	@SuppressWarnings("deprecation")
	private void init() {
		shortCourse = true;
		lapLength = 50;
		isRelay = false;
		raceLength = 0;
		lapLengthChangeListener = null;

		this.setOnClickListener(this);
	}

	public int getLapLength() {
		return lapLength;
	}

	public void setLapLength(int l) {
		// enforce a 25m boundary for lap length

		if (getRaceLength() > 0 && l > getRaceLength()) {
			l = getRaceLength();
		}

		// Long course turns 25 into 50, and values that are not multiples of 25 up to 100 become
		// 0, which is free form.
		if (isShortCourse() || l != 25) {
			lapLength = (l % 25 == 0 && l <= 100) ? l : 0;
		} else {
			lapLength = 50;
		}

		// A relay leg must fit four times into the race and divide a quarter of it; e.g. race 200
		// with lap 100 becomes 50, while race 400 keeps 100.
		if (isRelay() && lapLength != 0 && getRaceLength() > 0
				&& (lapLength * 4 > getRaceLength() || getRaceLength() / 4 % lapLength != 0)) {
			lapLength = getRaceLength() / 4;
		}

		if (lapLength == 0) {
			setText(R.string.mode_free_form);
		} else {
			setText(String.format(getResources().getString(R.string.mode_lap_on_format), lapLength));
		}
	}

	public boolean isRelay() {
		return isRelay;
	}

	public void setRelay(boolean isRelay) {
		this.isRelay = isRelay;
		setLapLength(lapLength);
	}

	public boolean isShortCourse() {
		return shortCourse;
	}

	public void setShortCourse(boolean shortCourse) {
		this.shortCourse = shortCourse;
		setLapLength(lapLength);
	}

	public int getRaceLength() {
		return raceLength;
	}

	/**
	 * Reclamping can lose the earlier value: lap 100 with race 50 becomes 50, and it stays 50 if
	 * the race is later set to 100.
	 */
	public void setRaceLength(int raceLength) {
		this.raceLength = raceLength;
		setLapLength(lapLength);
	}

	public void bumpLength(View v) {
		if (lapLength == 100) {
			setLapLength(0);
			if (lapLengthChangeListener != null) {
				lapLengthChangeListener.onLapLengthChanged(this, lapLength);
			}
		} else {
			int previous = lapLength;
			if (shortCourse) {
				switch (lapLength) {
				case 0:
					setLapLength(25);
					break;
				case 25:
					setLapLength(50);
					break;
				case 50:
					setLapLength(100);
					break;
				}
			} else {
				switch (lapLength) {
				case 0:
					setLapLength(50);
					break;
				case 50:
					setLapLength(100);
					break;
				}
			}
			if (lapLength > raceLength) {
				setLapLength(raceLength);
			}
			// Race 50 on short course: 50 asks for 100, setLapLength clamps it back to 50, and
			// this check drops it to 0, so the cycle is 0, 25, 50, 0. Lengths that no case
			// handles, such as 75, also go to free form.
			if (lapLength == previous) {
				setLapLength(0);
			}

			if (lapLengthChangeListener != null) {
				lapLengthChangeListener.onLapLengthChanged(this, lapLength);
			}
		}
	}

	public void setLapLengthChangeListener(LapLengthChangeListener listener) {
		lapLengthChangeListener = listener;
	}

	@Override
	public void onClick(View v) {
		bumpLength(v);
	}

}
