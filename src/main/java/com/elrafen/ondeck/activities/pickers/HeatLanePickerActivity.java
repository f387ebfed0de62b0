/*
 * Lets the user set an event entry's heat and lane with digit buttons and returns them as a
 * two-int array. The constructor resolves the entry's Event through the POM. Each time the picker
 * comes to the top, the label shows the competitor name with the event's distance and stroke, and
 * both button rows are set from the entry's current heat and lane. laneSelected sums each row into
 * heatLane, while scratch returns -1 for both.
 */
package com.elrafen.ondeck.activities.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.widget.DigitButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.util.ViewGroupUtil;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;

public class HeatLanePickerActivity extends NestedActivityWithResults<Object> {

	TUTextView label;
	LinearLayout heatButtons;
	LinearLayout laneButtons;
	EventEntry entry = null;
	Event event = null;
	POM pom;
	/**
	 * Result array, with the heat at index 0 and the lane at index 1; the same instance is filled
	 * and handed back on every finish.
	 */
	int[] heatLane = new int[2];

	public HeatLanePickerActivity(POM pom, OnDeckTabActivity activity, ViewGroup container, EventEntry entry) {
		super(activity, R.layout.meet_heat_lane_assignment, container);
		this.pom = pom;
		this.entry = entry;
		this.event = entry.event.get(pom);
	}

	@Override
	public void populateView(View v) {
		label = (TUTextView) findViewById(R.id.meet_heat_lane_assignment_label);
		heatButtons = (LinearLayout) findViewById(R.id.heat);
		laneButtons = (LinearLayout) findViewById(R.id.lane);
	}

	@Override
	public void onActivityCameToTop() {
		String name = EventEntryUtil.getCompetitorName(pom, entry, getI18N());

		label.setText(String.format("%s - %d %s", name, event.distance.get(), event.stroke.get().toString()));

		setSelectedDigitButtons(heatButtons, entry.heat.get());
		setSelectedDigitButtons(laneButtons, entry.lane.get());
	}

	void setSelectedDigitButtons(LinearLayout l, int i) {

		// Only hundreds, tens and ones are kept, e.g. 12 gives 0, 10 and 2, so buttons whose
		// checked value is 0, 10 or 2 end up checked.
		int hundred = (i / 100 % 10) * 100;
		int ten = (i / 10 % 10) * 10;
		int one = (i % 10);

		ArrayList<DigitButton> digits = getDigitButtons(l);

		for (DigitButton b : digits) {
			int val = b.getValueWhenChecked();

			// Every button is set explicitly, so checks left over from an earlier value are
			// cleared.
			b.setChecked(val == hundred || val == ten || val == one);
		}
	}

	ArrayList<DigitButton> getDigitButtons(LinearLayout l) {
		return ViewGroupUtil.findChildViewsOfType(l, DigitButton.class);
	}

	public void laneSelected(View v) {
		heatLane[0] = getHeatFromButtons();
		heatLane[1] = getLaneFromButtons();

		finishWithResult(heatLane);
	}

	int getLaneFromButtons() {
		int lane = 0;
		ArrayList<DigitButton> l = new ArrayList<DigitButton>();
		l = ViewGroupUtil.findChildViewsOfType(laneButtons, DigitButton.class);

		for (DigitButton x : l) {
			lane += x.getValue();
		}
		return lane;

	}

	int getHeatFromButtons() {
		int heat = 0;
		ArrayList<DigitButton> l = new ArrayList<DigitButton>();
		l = ViewGroupUtil.findChildViewsOfType(heatButtons, DigitButton.class);

		for (DigitButton x : l) {
			heat += x.getValue();
		}
		return heat;
	}

	public void cancel(View v) {
		super.cancel();
	}

	public void scratch(View v) {
		// -1 in both slots is what scratch reports to the caller, instead of the button sums.
		heatLane[0] = -1;
		heatLane[1] = -1;

		finishWithResult(heatLane);
	}

	public void combineEvents(View v) {
		
	}
	@Override
	public int getHelpHTMLResource() {
		return R.string.heat_help;
	}
}
