/*
 * Runs a two-panel meet screen: events for one meet day on the left, and on the right the entries
 * of the selected event, where swimmers can be checked for timing. Subclasses supply the meet,
 * events, entries, counts and search through the abstract hooks. updateEvents drives loading: it
 * clears the adapter and entryCache, then a Task fetches the day's events, preloads every event's
 * entries into entryCache and builds the event adapter, which taskComplete installs. Clicking an
 * event, or finishing a reload while an event is selected, calls populateEntryList, which reads
 * only the cache and sets currentEntries. currentEntries is shared with the selection checks, the
 * navigation button and the splits popup.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrafen.android.util.ScreenUtil;
import com.elrafen.constants.Gender;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.rest.RestHelper;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.ValueWidget;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.DateUtil;
import com.elrafen.util.Function1;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows the user to manipulate a single Meet for which he/she is registered.
 * The screen is broken up into two | panels, with all the events on the left
 * and the currently-selected event's roster to the right.  The screen supports
 * tapping into an event and selecting swimmers from the roster for each event.
 * The user can also filter the events.
 * The top portion of the screen displays the number of athletes entered and
 * a day selector allows the user to zero in on events from a single day based
 * on the current meet schedule.
 * Extensions supporting different kinds of meets are hooked in
 * via the abstract functions.
 */
public abstract class MeetManagerActivity extends NestedActivity implements ActivityResultSink<Long>, NotificationObserver {

    /**
     * The current set of entries for the currently-selected event.
     */
    protected ArrayList<IEventEntry> currentEntries = new ArrayList<IEventEntry>();
    
    protected ListView eventListView;
    protected ListView entryListView;
    /**
     * Result set for the displayed day, replaced on each reload; the row highlighter reads event
     * IDs from it by position.
     */
    private ManagedResultSet<ObjectArrayResultRow> todaysEvents;
    /**
     * Day of the meet, counted from 1, matching the values activateDayButtons writes onto the day
     * buttons and the values compared against IEvent.getDay.
     */
    protected int selectedDay = 1;
    protected boolean eventIsSelected = false;
    
    /**
     * Cached result of the last selectedSwimmersChanged scan, read by areSwimmersSelected and the
     * navigation title.
     */
    private boolean swimmersAreSelected = false; 
    /**
     * Stored here and read back through getFilterMode; changing it alone does not reload, so
     * filterChanged reloads after setting it.
     */
    private MeetFilterMode filterMode = MeetFilterMode.All;
    
    protected TextView enteredLabel, maleEnteredLabel, femaleEnteredLabel;
    /**
     * Built inside the loading Task and keyed on the event ID property, so getItemId returns an
     * event ID; it stays null until the first load runs, and scrollTo and the click handler rely
     * on it.
     */
    protected ManagedResultSetAdapter<ObjectArrayResultRow> adapter;
    
    /**
     * Indexed in activateDayButtons by Date.getDay, so index 0 is Sunday through index 6 Saturday.
     */
    protected TURadioButton sunday, monday, tuesday,
    wednesday, thursday, friday, saturday;
    
    /**
     * Maps event ID to that event's entries; cleared at the start of each updateEvents and
     * refilled for every event of the new day, so it only holds the displayed day.
     */
    protected TLongObjectHashMap<ArrayList<IEventEntry>> entryCache
    = new TLongObjectHashMap<ArrayList<IEventEntry>>();

    /**
     * Return the Meet in question for this activity.
     */
    public abstract IMeet getMeet();
    
    /**
     * Return the event that is currently selected for Deck Entry, or Null.
     */
    public abstract IEvent getSelectedEvent();
    
    /**
     * Returns True if an event is currently selected.
     */
    public abstract boolean isEventSelected();
    
    /**
     * Assign the currently-selected event.
     */
    abstract void setSelectedEvent(IEvent e);
    
    /**
     * Fill the list of event entries for the given event.
     */
    abstract ArrayList<IEventEntry> getEntriesForEvent(long id);
    
    /**
     * Return an event via its ID value.
     */
    public abstract IEvent getEvent(long id);

    /**
     * Return some pertinent athlete counts.
     */
    abstract Map<Gender, Integer> getAthleteCounts();

    /**
     * Return a ManagedResultSet containing all the visible events for the given day.
     */
    abstract ManagedResultSet<ObjectArrayResultRow> getEventsForDay(int day);
    
    /**
     * Return a property object on the view for the EventID property.
     */
    abstract LongProperty getEventIDProperty();
    
    /**
     * Return a property object on the view for the isRelay property.
     */
    public abstract BooleanProperty<?> getIsRelayProperty();

    /**
     * Return true if the extra navigation button should be shown.
     */
    public abstract boolean shouldShowExtraNav();
    
    /**
     * Initiate an athlete search with the given gender.
     */
    abstract void startSearch(Gender m);

    /**
     * Passed on to the event adapter and to each entry row when it is filled.
     */
    protected final POM pom;
    public MeetManagerActivity(POM pom, OnDeckTabActivity activity, int layoutID, ViewGroup root) {
        super(activity, layoutID, root);
        this.pom = pom;
    }

    private Logger logger = Logger.getLogger("OnDeck::MeetManagerActivity");
    /**
     * Fill the Entry list for the currently-selected event (does NOT download the entries).
     */
    final void populateEntryList(long eventID) {
        // The selected event is set first so that the highlighter and getSelectedEvent see the new
        // event when the lists redraw.
        setSelectedEvent(getEvent(eventID));
        currentEntries = entryCache.get(eventID);
        // An event missing from the cache gets an empty list, so the entry panel shows its empty
        // view instead of failing.
        if (currentEntries == null) {
            currentEntries = new ArrayList<IEventEntry>(0);
        }
        // Unchecks every entry of the newly shown event; since the list comes from the cache,
        // checks made earlier on this event's entries are cleared too.
        clearEntrySelection();
        // The row layout's root must be an EventEntryRow, because each view from the base adapter
        // is cast to it before fill binds the entry to it.
        ArrayAdapter<IEventEntry> entryAdapter = new ArrayAdapter<IEventEntry>(getActivity(), R.layout.meet_manage_race_row, R.id.race_row_athlete, currentEntries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IEventEntry entry = currentEntries.get(position);
                EventEntryRow row = (EventEntryRow)super.getView(position, convertView, parent);
                row.fill(MeetManagerActivity.this, pom, entry);
                return row;
            }
        };
        // selectedSwimmersChanged runs again after the adapter is installed so the navigation
        // reflects the new event.
        entryListView.setAdapter(entryAdapter);
        selectedSwimmersChanged();
    }

    /**
     * Reload the events and their entries for the given day.
     */
    final void updateEvents(final int day, final boolean updateCounts) {
        // Detaching the adapter first keeps the list from drawing rows of the old day while the
        // cache is cleared and rebuilt.
        eventListView.setAdapter(null);
        entryCache.clear();
        // selectedDay changes before the Task runs, so getEventsForDay and later calls already see
        // the new day.
        selectedDay = day;
        showProgress(getResources().getString(R.string.loading), new Task() {
            @Override
            public void run() {
                todaysEvents = getEventsForDay(day);
                int nrows = todaysEvents.getCount();
                
                int col = todaysEvents.getColumnIndex(getEventIDProperty());
                for (int i = 0; i < nrows; i++) {
                    long eventID = todaysEvents.getLong(i, col);
                    // Every event's entries are fetched here, up front, which is why
                    // populateEntryList can read only from entryCache.
                    entryCache.put(eventID, getEntriesForEvent(eventID));
                }
                 
                 // Keying the adapter on the event ID property makes getItemId and
                 // getItemIdAtPosition return event IDs.
                 adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(getActivity(), pom, R.layout.meet_manage_event_row, getEventIDProperty(), todaysEvents);
                 int idIdx = todaysEvents.getColumnIndex(getEventIDProperty());
                 adapter.setHighlighter(new ManagedAdapterHighlighter() {
                     @Override
                     public void highlightRow(int position, ManagedResultRow row, ViewGroup convertView) {
                         // The event ID is read as an int and widened when compared with the long
                         // primary key.
                         int eventIDofRow = todaysEvents.getInt(position, idIdx);
                         IEvent selectedEvent = getSelectedEvent();
                         // The selected event's row gets 0xFFFFFFAD; the others alternate by
                         // position, 0xFFFFFFFF for even and 0xFFADD8E6 for odd, so position 3,
                         // when not selected, gets 0xFFADD8E6.
                         convertView.setBackgroundColor(selectedEvent != null && eventIDofRow == selectedEvent.getPK() ? 0xFFFFFFAD : position % 2 == 0 ? 0xFFFFFFFF : 0xFFADD8E6);
                         // Runs for each row as it is highlighted, adding the relay marker after
                         // the background is set.
                         touchUpRow(convertView, row, getIsRelayProperty());
                     }
                });
            }

            @Override
            public void taskComplete() {
                eventListView.setAdapter(adapter);
                // changeDay and switchDaysAndScrollToEvent pass false here, so only filter changes
                // and coming to the top refresh the counts.
                if (updateCounts) updateEntryCounts();
                if (getSelectedEvent() != null) {
                    scrollTo(getSelectedEvent().getPK()); //keep the event list scrolled to the currently-selected event
                    // Refilling the entry list also unchecks its swimmers, since populateEntryList
                    // clears the selection.
                    populateEntryList(getSelectedEvent().getPK());
                }
            }});
    }
    
    /**
     * Update the text at the top in terms of the number of entries.
     */
    final void updateEntryCounts() {
        // The Mixed count is shown as the total, with Male and Female under it.
        Map<Gender, Integer> counts = getAthleteCounts();
        enteredLabel.setText(String.format(getResources().getString(R.string.entered_athletes), counts.get(Gender.Mixed)));
        maleEnteredLabel.setText(String.format(getResources().getString(R.string.entered_male), counts.get(Gender.Male)));
        femaleEnteredLabel.setText(String.format(getResources().getString(R.string.entered_female), counts.get(Gender.Female)));
    }
    
    @Override
    public void populateView(View myView) {
        ((TextView)myView.findViewById(R.id.meet_manage_meet_name)).setText(getMeet().getName());
        eventListView = (ListView)myView.findViewById(R.id.meet_manage_event_list);
        entryListView = (ListView)myView.findViewById(R.id.meet_manage_race_list);
        // Rows are keyed by event ID, so the clicked row's item ID is the event ID passed to
        // populateEntryList.
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapter, View view, final int position, final long id) {
                // The Handler is bound to the thread handling the click, so the delayed Runnable
                // runs on that same thread about 100 ms later.
                Handler h = new Handler();
                // Populate the entry list after a short delay
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateEntryList(adapter.getItemIdAtPosition(position));
                        // The click listener's adapter parameter hides the field, hence the
                        // qualified name; notifying the event adapter redraws the rows so the
                        // highlighter marks the new selection.
                        MeetManagerActivity.this.adapter.notifyDataSetChanged();
                    }
                }, 100);
                // Set right away, before the delayed Runnable fills the entry list.
                eventIsSelected = true;
            }});
        activateDayButtons();
        eventListView.setEmptyView(findViewById(R.id.meet_manage_event_empty));
        entryListView.setEmptyView(findViewById(R.id.meet_manage_race_empty));
        enteredLabel = (TextView)myView.findViewById(R.id.meet_manage_entered_athletes);
        maleEnteredLabel = (TextView)myView.findViewById(R.id.meet_manage_male);
        femaleEnteredLabel = (TextView)myView.findViewById(R.id.meet_manage_female);
        // When isParent reports true, the per-gender labels are hidden and the total label shows
        // the "my kids" text, starting at zero.
        if (Dependencies.isParent.make()) {
            maleEnteredLabel.setVisibility(View.GONE);
            femaleEnteredLabel.setVisibility(View.GONE);
            enteredLabel.setText(String.format(getResources().getString(R.string.my_kids_races), 0));
        }
    }
    
    /**
     * Return true if one or more swimmers have been selected on the right-hand side.
     */
    public final boolean areSwimmersSelected() {
        return swimmersAreSelected;
    }
  
    /**
     * Recompute the swimmer selection and update the extra navigation.
     * Returns false if too many swimmers are selected.
     */
    public final boolean selectedSwimmersChanged() {
        // True if at least one entry in the current event is checked for timing; the scan stops at
        // the first checked one.
        swimmersAreSelected = false;
        for (IEventEntry entry : currentEntries) {
            if (entry.getTimeThisSwimmer()) {
                swimmersAreSelected = true;
                break;
            }
        }
        // In the parent build the extra navigation depends on checked swimmers; otherwise it
        // depends only on whether an event is selected.
        if (Dependencies.isParent.make()) {
            com.elrafen.ondeckparent.MainMenu.showExtraNav(swimmersAreSelected);
        } else {
            com.elrafen.ondeckparent.MainMenu.showExtraNav(isEventSelected());
        }
        // The check does not uncheck anything; it shows an error and returns false, leaving the
        // caller to undo the selection.
        if (!capableOfTimingCheckedSwimmers()) {
            showError(getString(R.string.max_swimmers_selected));
            return false;
        }
        return true;
    }
    
    /**
     * Counts checked entries per heat and fails once any heat reaches four; for example, four
     * checked swimmers in heat 2 make the fourth adjustOrPutValue return 4 and the method return
     * false.
     */
    final boolean capableOfTimingCheckedSwimmers() {
        // Allow at most three checked swimmers per heat
        TIntIntHashMap headCountByHeat = new TIntIntHashMap();
        Integer noHeat = 0; // use zero instead of null for non-heat heats
        for (IEventEntry entry : currentEntries) {
            if (!entry.getTimeThisSwimmer()) {
                continue;
            }
            // Heats below 1 share bucket 0, so entries with heat 0 and heat -1 count toward the
            // same limit of three.
            Integer heat = entry.getHeat() < 1 ? noHeat : entry.getHeat();
            // adjustOrPutValue stores 1 for a new heat or adds 1 to an existing count, and returns
            // the resulting count.
            if (headCountByHeat.adjustOrPutValue(heat, 1, 1) > 3) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Uncheck the swimmers.
     */
    final void clearEntrySelection() {
        // Even with nothing to uncheck, selectedSwimmersChanged still runs so the navigation is
        // refreshed.
        if (currentEntries != null) {
            for (IEventEntry entry : currentEntries) {
                entry.setTimeThisSwimmer(false);
            }
        }
        selectedSwimmersChanged();
    }
    
    @Override
    public void onActivityCameToTop() {
        // Reloads the current day and its counts whenever this screen returns to the top, and
        // rebuilds entryCache.
        updateEvents(selectedDay, true);
        // If an event is selected, the reload's taskComplete later calls populateEntryList, whose
        // selectedSwimmersChanged sets the extra navigation again.
        com.elrafen.ondeckparent.MainMenu.showExtraNav(shouldShowExtraNav());
        // Subscribes to "SCC" only while on top; onActivityNoLongerTop removes the same observer,
        // and messages reach the empty notifiy.
        NotificationCenter.getDefaultCenter().addObserver("SCC", this);
    }
    
    @Override
    public void onActivityNoLongerTop() {
        NotificationCenter.getDefaultCenter().removeObserver("SCC", this);
    }

    @Override
    public int getNavButtonTitleResource() {
        // The title follows areSwimmersSelected, which reads the value cached by the last
        // selectedSwimmersChanged.
        return areSwimmersSelected() ? R.string.meet_manage_time_race : R.string.meet_manage_deck_entry;
    }
    
    /**
     * Enables the day radio buttons depending on the Meet schedule.
     */
    final void activateDayButtons() {
        sunday = (TURadioButton) findViewById(R.id.meet_manage_sun);
        monday = (TURadioButton) findViewById(R.id.meet_manage_mon);
        tuesday = (TURadioButton) findViewById(R.id.meet_manage_tue);
        wednesday = (TURadioButton) findViewById(R.id.meet_manage_wed);
        thursday = (TURadioButton) findViewById(R.id.meet_manage_thu);
        friday = (TURadioButton) findViewById(R.id.meet_manage_fri);
        saturday = (TURadioButton) findViewById(R.id.meet_manage_sat);
        boolean selectedADay = false;
        TURadioButton[] buttons = new TURadioButton[] {
            sunday, monday, tuesday, wednesday, thursday, friday, saturday
        };

        // Start with the initial state of all buttons
        for (int i = 0; i < 7; i++) {
            buttons[i].setEnabled(false);
            buttons[i].setChecked(false);
        }
        
        Date day = getMeet().getStartDate();
        Date endDay = getMeet().getEndDate();
        int dayOfMeet = 1; // Day of meet starts as "Day 1"
        // Iterate over each day, enabling  and labeling the buttons as need be
        while (day.compareTo(endDay) <= 0) {
            int wkday = day.getDay();
            buttons[wkday].setEnabled(true);
            // If a weekday comes up twice in a meet longer than a week, the later day number
            // overwrites the earlier one.
            buttons[wkday].setValue(String.valueOf(dayOfMeet));
            if (!selectedADay) {
                selectedADay = true;
                buttons[wkday].setChecked(true);
            }
            // Increment before going back to the loop
            day = new Date(day.getTime() + DateUtil.ONEDAY_Miliseconds);
            dayOfMeet++;
        }
    }

    public void searchMale(View v) {
        startSearch(Gender.Male);
    }

    public void searchFemale(View v) {
        startSearch(Gender.Female);
    }

    /**
     * Mixed stands for a search over both genders.
     */
    public void searchAll(View v) {
        startSearch(Gender.Mixed);
    }

    public void changeDay(View v) {
        ValueWidget val = (ValueWidget)v;
        // The button's value is the meet day number written by activateDayButtons; counts are not
        // refreshed on a day change.
        updateEvents(val.getValueAsInt(), false);
    }
    
    /**
     * Respond to the filter changing.
     */
    public final void filterChanged(View v) {
        // An unmatched view ID leaves the mode unchanged, but the day is still reloaded.
        switch(v.getId()) {
            case R.id.filter_all:
                setFilterMode(MeetFilterMode.All);
                break;
            case R.id.filter_team:
                setFilterMode(MeetFilterMode.Team);
                break;
            case R.id.filter_mine:
                setFilterMode(MeetFilterMode.Mine);
        }
        // Counts are refreshed because the filter can change which entries are counted.
        updateEvents(selectedDay, true);
    }
    
    /**
     * Set the current filter mode.
     */
    public final void setFilterMode(MeetFilterMode m) {
        filterMode = m;
    }
    
    /**
     * Return the current MeetFilterMode.
     */
    public final MeetFilterMode getFilterMode() {
        return filterMode;
    }
    
    /**
     * Given an event ID, find it, switch to its day, and scroll to it.
     */
    public final void switchDaysAndScrollToEvent(long eventID) {
        IEvent event = getEvent(eventID);
        setSelectedEvent(event);
        // Both sides use meet-day numbering; a different day triggers a reload whose taskComplete
        // scrolls to and fills the event, because the event was selected first.
        if (event.getDay() != selectedDay) {
            updateEvents(event.getDay(), false);
        } else {
            // On the same day only the event list scrolls; the entry list is not refilled on this
            // path.
            scrollTo(getSelectedEvent().getPK());
        }
    }
    
    /**
     * Given an event ID, the listview will scroll to the Row for that event.
     */
    final void scrollTo(long eventID) {
        // Holds the adapter's row count; the scan is linear and leaves the list where it was if no
        // row has the ID.
        int col = adapter.getCount();
        for (int i = 0; i < col; i++) {
            if (adapter.getItemId(i) == eventID) {
                int row = i;
                eventListView.setSelection(row);
                break;
            }
        }
    }

    /* ActivityResultSink */
    @Override
    public final void onActivityResultSourced(Long eventID) {
        // A null result means no event was picked, so nothing changes.
        if (eventID != null) {
            switchDaysAndScrollToEvent(eventID);
        }
    }
    @Override
    public final void onActivityResultCancelled() { }
    @Override
    public void notifiy(String channel, Object messsage) { }
    
    public ViewGroup getRootView() {
        return getRootViewGroup();
    }
    
    /**
     * Holds the last popup shown; isPopupShowing uses it so a second popup is not opened over a
     * visible one.
     */
    private PopupWindow popUp;
    private boolean isPopupShowing() {
        return popUp != null && popUp.isShowing();
    }

    public void openSplitsPopUp(IEventEntry entry) {
        if (!isPopupShowing()) {
            showPopUp(entry);
        }
    }
    
    private int getWidthForPopup() {
        // Three quarters of the screen width, truncated, so a width of 1080 gives 810.
        double w = ScreenUtil.getScreenWidth();
        w *= 0.75;
        return (int) w;
    }
    
    private int getHeightForPopup() {
        // Half the screen height, truncated, so a height of 1920 gives 960.
        double w = ScreenUtil.getScreenHeight();
        w *= 0.5;
        return (int) w;
    }
    
    /**
     * Requests proof of time for the entry's meet entry DB ID through RestHelper; both callbacks
     * post their work to a Handler made on the calling thread, so the popup and messages are shown
     * on that thread.
     */
    private void showPopUp(final IEventEntry entry) {
        ConnectionProfile profile = ConnectionProfile.profileFactory.make();
        Handler h = new Handler();
        RestHelper.getObject(profile.getUriForProofOfTime(entry.getMeetEntry(pom).getDBID()), 
                new Function1<Object, JSONObject>() {
                    public Object apply(final JSONObject arg) {
                        h.post(new Runnable() {
                            public void run() {
                                try  {
                                    // A missing key throws JSONException, which the empty catch
                                    // swallows, so no popup or message appears in that case.
                                    String meetName = arg.get("meetName").toString();
                                        String meetDate = arg.get("meetDate").toString();
                                        // An empty meet name is treated as no proof and only shows
                                        // a message.
                                        if (meetName == null || meetName.length() == 0) {
                                            showMessage("No proof found");
                                        } else {
                                            int[] splitsArr = getSplits(entry);
                                            View v = inflate(R.layout.meet_manage_pop_up);
                                            TextView meetLabel = (TextView)v.findViewById(R.id.pop_up_meet_name);
                                            TextView entryLabel = (TextView)v.findViewById(R.id.pop_up_event_descrip);
                                            meetLabel.setText(meetName);
                                            entryLabel.setText(meetDate);
                                            ArrayList<Integer> splits = makeSplitsList(splitsArr);
                                            SplitsAdapter popUpAdapter = new SplitsAdapter(getActivity(), splits);
                                            ListView popUpList = (ListView) v.findViewById(R.id.splits_list);
                                            popUpList.setEmptyView(v.findViewById(R.id.splits_list_empty));
                                            popUpList.setAdapter(popUpAdapter);
                                            v.requestLayout(); 
                                            // popUp is assigned only when the request succeeds, so
                                            // a popup opened again before then finds
                                            // isPopupShowing false.
                                            popUp = new PopupWindow(v, getWidthForPopup(), getHeightForPopup()); 
                                            popUp.setFocusable(true);
                                            popUp.setOutsideTouchable(true);
                                            // PopupWindow applies setOutsideTouchable only when a
                                            // background drawable is set, so an empty
                                            // BitmapDrawable is given.
                                            popUp.setBackgroundDrawable(new BitmapDrawable());
                                            popUp.setTouchInterceptor(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    // Any touch dismisses the popup; returning false
                                                    // still passes the touch on to the popup's views.
                                                    popUp.dismiss();
                                                    return false;
                                                }
                                            });
                                            popUp.showAtLocation(getRootViewGroup(), Gravity.CENTER, 0, 0);
                                        }
                                    } catch (JSONException e) { }
                                }
                            });
                            return null;
                        }
                    }, new Function1<Object, Exception>() {
                        // Any failure of the request shows the same message as a response without
                        // proof.
                        public Object apply(Exception arg) {
                            h.post(new Runnable() {
                                public void run() {
                                    showMessage("No proof found");
                                }
                            });
                            return null;
                        }
                    });
    }
    
    private int[] getSplits(IEventEntry entry) {
        return entry.getEntrySplits();
    }

    @Override
    public void onBackPressed(boolean wasHardWareButton) {
        logger.log(Level.INFO, "onBackPressed");
        // Back only closes a visible popup; nothing else happens on back.
        if (isPopupShowing()) {
            popUp.dismiss();
        }
    }
    
    /**
     * Splits are cumulative times in hundredths; each row shows the split number, the time since
     * the previous split, and the running total. For splits 3050 and 6400, row 2 shows delta 3350
     * and total 6400.
     */
    private class SplitsAdapter extends ArrayAdapter<Integer> {
        private ArrayList<Integer> splits;
        public SplitsAdapter(Context context, ArrayList<Integer> splits) {
            super(context, R.layout.meet_manage_pop_up_row, splits);
            this.splits = splits;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View rv = inflate(R.layout.meet_manage_pop_up_row);
            TextView splitNumber = (TextView) rv.findViewById(R.id.split_number);
            TextView delta = (TextView) rv.findViewById(R.id.delta);
            TextView total = (TextView) rv.findViewById(R.id.total);
            logger.log(Level.INFO, "SplitsAdapter#getView called on pos: " + position);
            int curSplit = splits.get(position);
            // The first split has no previous split, so its delta equals its total.
            int actualSplit = curSplit - (position > 0 ? splits.get(position - 1) : 0);
            splitNumber.setText(String.valueOf(position + 1));
            delta.setText(TimestampUtil.hundredthsStringFromInt(actualSplit));
            total.setText(TimestampUtil.hundredthsStringFromInt(curSplit));
            return rv;
        }
    }
    
    /**
     * Boxes the split times into a list in the same order, so positions match split numbers.
     */
    private ArrayList<Integer> makeSplitsList(int[] splitTimes) {
        ArrayList<Integer> splits = new ArrayList<Integer>();
        for (int i : splitTimes) {
            splits.add(i);
        }
        return splits;
    }
    
    /*
     * Touch up the row with a little "*Relay" indicator.
     */
    private void touchUpRow(ViewGroup rowView, ManagedResultRow row, BooleanProperty<?> isRelayProperty) {
        // The column is looked up from the row each time, and the cast to Boolean means the relay
        // column must hold a Boolean.
        int isRelayIdx = row.getColumnIndex(isRelayProperty);
        boolean isRelay = (Boolean)row.getObject(isRelayIdx);
        if (isRelay) {
            TUTextView raceLabel = (TUTextView)rowView.findViewById(R.id.race);
            String raceText = raceLabel.getText().toString();
            // The relay marker is appended to whatever text the race label already holds.
            raceLabel.setText(String.format("%s%s", raceText, getString(R.string.relay_indicator)));
        }
    }
}
