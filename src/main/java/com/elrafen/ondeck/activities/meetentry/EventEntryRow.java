/*
 * Renders one event entry as a row in a meet manager list and sends its taps back to the
 * controlling activity. fill binds the entry: a timing checkbox for the user's own team entries,
 * the athlete or relay name, heat and lane, and the entry time. Tapping heat and lane opens a
 * picker whose result comes back to onActivityResultSourced, which saves the new heat and lane.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.meetentry.results.ResultsViewActivity;
import com.elrafen.ondeck.activities.pickers.HeatLanePickerActivity;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

/**
 * Looking into the xml to find my custom 'area' If event is mine, checkbox is in
 * that area Otherwise the filler is. The pick time is in the area is has to be
 * configured/maintained in the entire view (the parent is). These three areas
 * (view or views) that fill that same space.
 */
public class EventEntryRow extends LinearLayout implements ActivityResultSink<Object> {
	
	private static final String NO_TIME = "NT";  // the value to show for no time known
	private TUCheckBox checkbox;
	private TUTextView athlete;
	private TUTextView heatLane;
	private TUTextView entryTime;
	private TextView filler;

    private IEventEntry entry = null;
    private POM pom;
    /**
     * Result sink given to the heat/lane picker; holding this row in a field lets the anonymous
     * listener in fill pass it on.
     */
    private ActivityResultSink<Object> sink = this;

    public EventEntryRow(Context context) {
		super(context);
	}

	public EventEntryRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * checkbox doubles as the marker that the lookups already ran, so child views are found once
	 * and reused across fill calls.
	 */
	private void findViews() {
		if( checkbox == null ) {
			filler = (TextView)findViewById(R.id.race_row_filler);
			checkbox = (TUCheckBox)findViewById(R.id.race_row_checkbox);
			athlete = (TUTextView)findViewById(R.id.race_row_athlete);
			heatLane = (TUTextView)findViewById(R.id.race_row_heat_lane);
			entryTime = (TUTextView)findViewById(R.id.race_row_time);
		}
	}
	
	public void fill(final MeetManagerActivity controller, final POM pom, final IEventEntry entry) {
        this.pom = pom;
        Resources r = controller.getActivity().getResources();
        this.entry = entry;
		boolean isRelay = entry.getIsRelay(pom);
		findViews();

        long teamID = MainMenu.getActiveTeam(pom).dbid.get();
		boolean entryIsMine = entry.isForMyTeam(teamID, pom);

		// Own-team entries show the checkbox and others show the filler in the same space, so rows
		// stay aligned.
		checkbox.setEnabled(entryIsMine);
		checkbox.setVisibility(entryIsMine ? View.VISIBLE : View.GONE);
		filler.setVisibility(entryIsMine ?  View.GONE : View.VISIBLE);

		if (entryIsMine) {
			checkbox.setChecked(entry.getTimeThisSwimmer());
			checkbox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TUCheckBox b = (TUCheckBox) v;
					EventEntryRow.this.entry.setTimeThisSwimmer(b.isChecked());
					// The controller may refuse a new selection by returning false, which unchecks
					// the box; the entry flag is set again afterward so it matches the box's final
					// state.
					if( b.isChecked() )
						b.setChecked( controller.selectedSwimmersChanged() );
					else
						controller.selectedSwimmersChanged();
					EventEntryRow.this.entry.setTimeThisSwimmer(b.isChecked());
				}
			});
		}

		if (isRelay) {
			athlete.setText(String.format(r.getString(R.string.relayTeamName) , entry.getRelayTeamName()));
		} else {
			ISwimmer s = entry.getSwimmer(pom);
			athlete.setText(s.getFullName());
		}

        // Entries with results are red and open the results view; others are black and open a
        // swimmer search with an empty query for the event's gender, using the touchpad search for
        // touchpad meets.
        if (entry.hasResults(pom)) {
			athlete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ResultsViewActivity a = new ResultsViewActivity(pom, controller.getActivity(), (ViewGroup) controller.getView(), entry);
					controller.startNestedActivity(a);
                }
			});

			athlete.setTextColor(Color.RED);

		} else {
			athlete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String search = "";
					if (controller.getMeet().isTouchpad()) {
						TouchpadSwimmerSearch touchpadSearch = new TouchpadSwimmerSearch(pom, controller.getActivity(), controller.getRootView(), controller.getMeet(), search, entry.getEvent(pom).getGender());
						controller.startNestedActivity(touchpadSearch);
					} else {
						MeetManagerSwimmerSearch entrySearch = new MeetEntrySwimmerSearch(pom, controller.getActivity(), controller.getRootView(), controller.getMeet(), search, entry.getEvent(pom).getGender());
						controller.startNestedActivity(entrySearch);
					}
				}
			});

			athlete.setTextColor(Color.BLACK);
		}

		// A heat of zero or less shows "--/--"; heat 3 lane 5 shows "3/5". The entry's primary key
		// is kept as the view's value.
		heatLane.setText(entry.getHeat() > 0 ? String.format("%d/%d", entry.getHeat(), entry.getLane()) : "--/--");
		heatLane.setValue(Long.toString(entry.getPK()));

		// Only EventEntry entries get the heat/lane picker, since the picker takes that type.
		if (entry instanceof EventEntry) {

			heatLane.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					HeatLanePickerActivity a = new HeatLanePickerActivity(pom, controller.getActivity(), MainMenu.getRootViewGroup(), (EventEntry)entry);
					a.setActivitySink(sink);
					controller.startNestedActivity(a);
				}
			});
		}

		String txt = TimeString.toStringFromHS(entry.getEntryTime(), 1, NO_TIME);
		entryTime.setText(txt);
		// The listener is cleared first so a row filled again never keeps one from an earlier
		// entry.
		entryTime.setOnClickListener(null);

		// Splits open only for individual, non-touchpad entries that have an entry time.
		if (!isRelay && !(entry instanceof TouchpadEvent)) {
  			if( !NO_TIME.equals(txt) ) {
				entryTime.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						controller.openSplitsPopUp(entry);
					}
				});
			}
		}
	}

    @Override
    public void onActivityResultCancelled() {
    }

    @Override
    public void onActivityResultSourced(Object payload) {
        // The payload is a heat and lane pair; any other length is ignored and nothing is saved.
        int[] heatLane = (int[])payload;
        if( heatLane.length == 2 ) {
            int heat = heatLane[0];
            int lane = heatLane[1];
            entry.setHeat(heat);
            entry.setLane(lane);
            this.pom.save((ManagedObject)entry);
        }
    }
}
