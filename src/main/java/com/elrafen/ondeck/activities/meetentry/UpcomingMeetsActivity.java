/*
 * Lists meets whose end date is no earlier than two days before today, leaves out hidden meets for
 * parent users, and lets each row open the meet entry manager, the touchpad manager or the
 * check-in screens. When the screen comes to the top, the active team and user are cached. The
 * query and adapter are then built inside a progress task, and the adapter is attached to the list
 * when the task completes. The adapter's highlighter styles each row through touchUpRow, which
 * stores the target id as a string value on each button; the click listeners read that value back
 * and load the meet before starting a nested activity. Check-in buttons carry both the touchpad
 * meet id and the active check-in id.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.checkin.CheckinOfficialAdminActivity;
import com.elrafen.ondeck.activities.checkin.CheckinPickerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.ValueWidget;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * UpcomingMeetsActivity
 * <p>
 * Presents the user with a list of upcoming meets:
 * meet entry, touchpad and checkin screens can be opened from each row
 *
 */
public class UpcomingMeetsActivity extends NestedActivity {
    private final POM pom;
    /**
     * Read once at construction and used only to pick the help page.
     */
    private final boolean isParent;
    private ListView meetListView;
    private ManagedResultSetAdapter<ObjectArrayResultRow> adapter;

    /**
     * Both fields are set in onActivityCameToTop and read by setupCheckinButton while rows are
     * styled, so they must be filled before buildList runs.
     */
    private Account currentUser;
    private Team loggedInTeam;

    public UpcomingMeetsActivity(POM pom, OnDeckTabActivity parentActivity, ViewGroup rootViewGroup) {
        super(parentActivity, R.layout.meet_entry_selection, rootViewGroup);
        this.pom = pom;
        isParent = Dependencies.isParent.make();
    }

    /**
     * Runs the meet query for the current time and wraps the rows in an adapter keyed on meet id.
     * The highlighter keeps the alternating background and then calls touchUpRow, so every row's
     * buttons are set up for its own meet.
     */
    void buildList() {
        Date now = new Date();
        ManagedResultSet<ObjectArrayResultRow> results = getMeetList(now);

        this.adapter = new ManagedResultSetAdapter<>(getActivity(), pom, R.layout.meet_entry_selection_row, DB.meet.id, results);

        this.adapter.setHighlighter(new AlternatingBGColorHighlighter() {
            @Override
            public void highlightRow(int currentPosition, ManagedResultRow row, ViewGroup groupRow) {
                super.highlightRow(currentPosition, row, groupRow);
                touchUpRow(row, groupRow);
            }
        });
    }

    /**
     * Takes the time as a parameter and computes the cutoff from it. isParent is read again here
     * rather than taken from the field.
     */
    ManagedResultSet<ObjectArrayResultRow> getMeetList(Date now) {
        ManagedResultSet<ObjectArrayResultRow> results;
        boolean isParent = Dependencies.isParent.make();

        // left join the touchpad meets, so meets without one are listed too
        final ObjectManagedJoin join = new ObjectManagedJoin();
        join.setColumns(DB.meet.id, DB.meet.name, DB.meet.startDate, DB.touchpad_meet.id, DB.meet.hidden);
        join.setJoinColumns(DB.touchpad_meet.meetEntryMeet.reverseLeftJoin());

        // show meets who's end date is on or after today minus two days
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // clear time values
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        // Minus two days
        cal.add(Calendar.DAY_OF_YEAR, -2);
        // For a now of the 15th at 14:20, the calendar becomes the 15th at 00:00:01 and then the
        // 13th at 00:00:01, so the condition keeps meets whose endDate is at or after that moment.
        join.setCondition(DB.meet.endDate.geCriteria(cal.getTime()));

        if (isParent) {
            // parents don't see hidden meets
            join.addConditions(DB.meet.hidden.equalCriteria(false));
        }
        // Earliest start date first.
        join.setOrder(DB.meet.startDate.orderAsc());
        results = pom.getManagedResult(join);

        return results;
    }

    /**
     * The touchpad id comes from the left join, so it is null for a meet with no touchpad meet;
     * only a positive Long counts as a touchpad row.
     */
    public boolean isTouchpadRow(ManagedResultRow row) {
        final int touchpadIDCol = row.getColumnIndex(DB.touchpad_meet.id);
        Object obj = row.getObject(touchpadIDCol);
        return (obj != null && obj instanceof Long && (Long)obj > 0);
    }

    public void touchUpRow(ManagedResultRow row, ViewGroup groupRow) {
        final TUTextView header = (TUTextView)groupRow.findViewById(R.id.meet_entry_selection_row_title);
        final TUButton checkinsButton = (TUButton)groupRow.findViewById(R.id.checkins_button);
        final TUButton touchpadButton = (TUButton)groupRow.findViewById(R.id.touchpad_button);
        final TUButton meetEntryButton = (TUButton)groupRow.findViewById(R.id.meet_entry_button);

        // Column positions are looked up by property rather than fixed, so they follow the column
        // list set in getMeetList.
        final int hiddenCol = row.getColumnIndex(DB.meet.hidden);
        final int meetIDCol = row.getColumnIndex(DB.meet.id);
        final int touchpadIDCol = row.getColumnIndex(DB.touchpad_meet.id);

        Object hiddenObj = row.getObject(hiddenCol);

        // Only a Boolean true marks the meet as hidden; null or any other value is shown as
        // visible in black.
        if (hiddenObj instanceof Boolean && (boolean)hiddenObj) {
            header.setText(header.getText() + " (hidden)");
            header.setTextColor(Color.RED);
        } else {
            header.setTextColor(Color.BLACK);
        }

        // Every row's meet entry button gets this meet's id as text, which startMeetManager reads
        // back.
        meetEntryButton.setValue(row.getObject(meetIDCol).toString());
        meetEntryButton.setOnClickListener(startMeetManager);
        // Reset on every row, so the check-in button shows only when setupCheckinButton later
        // makes it visible.
        checkinsButton.setVisibility(View.INVISIBLE);

        // rows with a touchpad meet get the touchpad button and, if allowed, the checkin button
        if (isTouchpadRow(row)) {
            // isTouchpadRow has already confirmed that this value is a positive Long.
            final Long meetID = (Long)row.getObject(touchpadIDCol);
            touchpadButton.setVisibility(View.VISIBLE);
            touchpadButton.setValue(meetID.toString());
            touchpadButton.setOnClickListener(startTouchpadManager);

            // set up the checkin button with the active checkin, if there is one
            TouchpadCheckin checkin = TouchpadCheckin.getActiveCheckin(pom, meetID);
            setupCheckinButton(checkinsButton, meetID, checkin);
        }
        else {
            // hide the touchpad button and clear its value
            touchpadButton.setVisibility(View.INVISIBLE);
            touchpadButton.setValue("");
        }
    }

    private View.OnClickListener startTouchpadManager = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ValueWidget checkinSelector = (ValueWidget)v;
            TouchpadMeet selectedMeet = new TouchpadMeet();
            // Only a positive value leads to a lookup. If no touchpad meet has that id, the click
            // does nothing.
            if (checkinSelector.getValueAsInt() > 0 && pom.findAny(selectedMeet, TouchpadMeet.ID, checkinSelector.getValueAsInt(-1))) {
                // use this meetID
                startNestedActivity(new TouchpadMeetManagerActivity(pom, getActivity(), getRootViewGroup(), selectedMeet));
            }
        }
    };

    private View.OnClickListener startMeetManager = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ValueWidget checkinSelector = (ValueWidget)v;
            Meet selectedMeet = new Meet();
            // Same guard as the touchpad listener, applied to the meet entry id; the meet's end
            // date is logged before the manager starts.
            if (checkinSelector.getValueAsInt() > 0 && pom.findAny(selectedMeet, Meet.ID, checkinSelector.getValueAsInt(-1))) {
                // use this meetID
                Log.d("UpcomingMeetsActivity", "Meet endDate: " + selectedMeet.endDate.get());
                startNestedActivity(new MainMeetManagerActivity(pom, getActivity(), getRootViewGroup(), selectedMeet));
            }
        }
    };

    boolean isCheckinButtonVisibleFor(TouchpadCheckin checkin, TouchpadMeet meet, Team myTeam, Account user) {
        // The button is visible when an active check-in exists and the user is a check-in
        // official, or whenever the user can administer check-ins, even with no active check-in.
        return (((null != checkin) && meet.isCheckinOfficial(pom, myTeam, user)) ||
                (meet.canAdminCheckins(pom, myTeam, user)));
    }

    String getCheckinButtonValue(long touchpadMeetID, TouchpadCheckin checkin) {
        // Encodes both ids as "meetID,checkinID", using -1 when there is no active check-in: meet
        // 42 with check-in 7 gives "42,7", and without one "42,-1".
        String value = touchpadMeetID + ",";
        value += (checkin == null) ? "-1": Long.toString(checkin.id.get());
        return (value);
    }

    void setupCheckinButton(TUButton checkinsButton, long touchpadMeetID, TouchpadCheckin checkin) {
        TouchpadMeet touchpadMeet = new TouchpadMeet();

        // If the touchpad meet is not found, the button gets no listener or value and stays
        // invisible from touchUpRow. If the visibility check fails, the listener and value are
        // still set but the button stays invisible.
        if (pom.findAny(touchpadMeet, TouchpadMeet.ID, touchpadMeetID)) {
            checkinsButton.setOnClickListener(new CheckinButtonHandler(pom, this, loggedInTeam, currentUser));

            if (isCheckinButtonVisibleFor(checkin, touchpadMeet, loggedInTeam, currentUser)) {
                checkinsButton.setVisibility(View.VISIBLE);
            }
            checkinsButton.setValue(getCheckinButtonValue(touchpadMeetID, checkin));
        }
    }

    @Override
    public void onActivityCameToTop() {
        // Refreshed each time the screen returns to the top, before the task below builds rows
        // that read them.
        loggedInTeam = MainMenu.getActiveTeam(pom);
        currentUser = MainMenu.getActiveUser().getAccount(pom);

        // buildList runs as the progress task; taskComplete then attaches the finished adapter to
        // meetListView, which populateView must already have bound.
        showProgress("Loading meets...", new Task() {
            @Override
            public void run() {
                buildList();
            }

            @Override
            public void taskComplete() {
                meetListView.setAdapter(adapter);
            }
        });
    }

    /**
     * Method to provide bindings to views
     */
    @Override
    public void populateView(View myView) {
        meetListView = (ListView)myView.findViewById(R.id.meet_entry_selection_list);
        // This view is shown in place of the list when the query returns no meets.
        meetListView.setEmptyView(findViewById(R.id.meet_entry_empty));
        meetListView.setFastScrollEnabled(true);
    }

    @Override
    public int getHelpHTMLResource() {
        return isParent ? R.string.upcoming_meets_help_parent : R.string.upcoming_meets_help_coach;
    }


    /**
     * Asks the user to choose between check-in and admin for the given touchpad meet and check-in,
     * and passes the answer to the handler built below.
     */
    public void startCheckinOrAdmin(TouchpadMeet meetSelected, TouchpadCheckin checkinSelected) {
        // prompt for admin or checkin
        askTristate(getString(R.string.admin_or_checkin), getString(R.string.cancel), getString(R.string.checkin), getString(R.string.admin), getCheckinChoiceHandler(meetSelected, checkinSelected));
    }

    private OnDeckTabActivity.DialogListener<Integer> getCheckinChoiceHandler(final TouchpadMeet meetSelected, final TouchpadCheckin checkinSelected) {
        return new OnDeckTabActivity.DialogListener<Integer>() {
            @Override
            public void onDataSelected(Integer choice) {

                // Choice 2 opens the check-in picker for the selected check-in, and choice 3 opens
                // check-in admin for the meet. Any other value leaves the screen unchanged.
                switch (choice) {
                    case 2: {
                        // start checkins
                        startCheckins(checkinSelected);
                        break;
                    }
                    case 3: {
                        // start admin
                        startCheckinAdmin(meetSelected);
                        break;
                    }
                }
            }

            @Override
            public void onDataCancelled() {

            }
        };
    }

    /**
     * Opens the check-in picker as a nested activity on the same root view.
     */
    public void startCheckins(TouchpadCheckin checkinSelected) {
        CheckinPickerActivity checkinPicker = new CheckinPickerActivity(pom, getActivity(), getRootViewGroup(), checkinSelected);
        startNestedActivity(checkinPicker);
    }

    /**
     * Opens the check-in official admin screen for the meet as a nested activity.
     */
    public void startCheckinAdmin(TouchpadMeet meetSelected) {
        CheckinOfficialAdminActivity checkinAdmin = new CheckinOfficialAdminActivity(pom, getActivity(), getRootViewGroup(), meetSelected);
        startNestedActivity(checkinAdmin);
    }
}
