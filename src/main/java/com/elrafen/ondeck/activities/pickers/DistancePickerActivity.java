/*
 * Lets the user build a whole-number distance from rows of digit buttons, one place value per
 * button, and returns it tagged as yards or meters. populateView first checks the "0" buttons,
 * then checks the buttons that match each place of initialDistance, registers itself as their
 * listener and shows the sum in distanceLabel. Every check change recomputes that sum, and
 * pickYards or pickMeters ends the picker with a Distance built from the same sum.
 */
package com.elrafen.ondeck.activities.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.widget.DigitButton;
import com.elrafen.ondeck.widget.util.ViewGroupUtil;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;

public class DistancePickerActivity extends NestedActivityWithResults<Distance> implements CompoundButton.OnCheckedChangeListener {
	
	TextView distanceLabel;
	int initialDistance;

	public DistancePickerActivity(OnDeckTabActivity activity, ViewGroup root, int initialDistance) {
		super(activity, R.layout.distance_picker, root);
		this.initialDistance = initialDistance;
	}

	/**
	 * Filled on first use by getDigitButtons and cached after that; getSumOfDigitButtons searches
	 * the layout again instead of using this cache.
	 */
	private ArrayList<DigitButton> digits = null;
	
	private ArrayList<DigitButton> getDigitButtons() {
		
		if (digits != null) {
			return digits;
		} else {
			LinearLayout l = (LinearLayout) findViewById(R.id.distance_picker_distance_buttons);
			digits = new ArrayList<DigitButton>();
			digits = ViewGroupUtil.findChildViewsOfType(l, DigitButton.class);
			return digits;
		}
	}
	
	@Override
	public void populateView(View myView) {
		distanceLabel = (TextView) findViewById(R.id.distance_picker_distance);
				
		// Splits the start value into place values, e.g. 1650 gives 0, 1000, 600, 50 and 0; the
		// ten-thousands part is not reduced mod 10.
		int tenThousand = initialDistance / 10000 * 10000;
		int thousand = initialDistance / 1000 % 10 * 1000;
		int hundred = initialDistance / 100 % 10 * 100;
		int ten = initialDistance / 10 % 10 * 10;
		int one = initialDistance % 10;
		
		// Runs before the listeners are attached, so these checks do not call updateLabel; the
		// label is set once at the end instead.
		zero();
		
		ArrayList<DigitButton> digits = getDigitButtons();

		for (DigitButton b : digits) {
			b.setOnCheckedChangeListener(this);
			int v = b.getValueWhenChecked();
			// Zero places are skipped because zero() already checked the "0" buttons; a 0 here
			// would match any button whose checked value is 0.
			if (v != 0 && (v == tenThousand || v == thousand || v == hundred || v == ten || v == one)) {
				b.setChecked(true);
			}
		}

		updateLabel();
	}

	private void updateLabel() {
		distanceLabel.setText(String.format("%d", getSumOfDigitButtons()));
	}
	
	public void zero() {
		ArrayList<DigitButton> digits = getDigitButtons();

		for (DigitButton b : digits) {
			if (b.getText().equals("0")) {
				b.setChecked(true);
			}
		}
	}
	
	private int getSumOfDigitButtons() {
		int total = 0;
		LinearLayout l = (LinearLayout) findViewById(R.id.distance_picker_distance_buttons);
		ArrayList<DigitButton> digits = new ArrayList<DigitButton>();
		digits = ViewGroupUtil.findChildViewsOfType(l, DigitButton.class);

		for (DigitButton b : digits) {
			// The distance is the plain sum of getValue over all DigitButtons found in the button
			// row.
			total += b.getValue();
		}
		return total;
	}
	
	public void pickYards(View v) {
		Distance d = new Distance(getSumOfDigitButtons(), Distance.Unit.Yards);
		finishWithResult(d);
	}

	public void pickMeters(View v) {
		Distance d = new Distance(getSumOfDigitButtons(), Distance.Unit.Meters);
		finishWithResult(d);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateLabel();
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.edit_attendance_distance_help;
	}
}
