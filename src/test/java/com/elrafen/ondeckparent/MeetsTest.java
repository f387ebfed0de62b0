/*
 * UI tests of the meet screens reached from MainMenu's UpcomingMeets tab, run on data from
 * AppHost's server. Every test logs in and waits for the first sync through openUpcomingMeets.
 * Screens then open as NestedActivity children of MainMenu: top() returns the current one, and
 * views are looked up only inside its view. Screens and lists load after posted delays, so helpers
 * pair each action with step() or idleUntil(...) before reading views. The mainMenu field, set at
 * each login, gives access to MainMenu's extra navigation button, whose label and action follow
 * the top screen. The tests cover the meet list, the managers and their filters, swimmer search,
 * results and the standards bar, the race timer, the heat/lane picker, check-in, push messages and
 * entry-time proof.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.checkin.CheckinOfficialAdminActivity;
import com.elrafen.ondeck.activities.checkin.CheckinPickerActivity;
import com.elrafen.ondeck.activities.meetentry.MainMeetManagerActivity;
import com.elrafen.ondeck.activities.meetentry.MeetEntrySwimmerSearch;
import com.elrafen.ondeck.activities.meetentry.MeetManagerActivity;
import com.elrafen.ondeck.activities.meetentry.TouchpadMeetManagerActivity;
import com.elrafen.ondeck.activities.meetentry.TouchpadSwimmerSearch;
import com.elrafen.ondeck.activities.meetentry.racetimer.RaceTimerActivity;
import com.elrafen.ondeck.activities.pickers.HeatLanePickerActivity;
import com.elrafen.ondeck.activities.meetentry.results.ResultsViewActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.CheckBox;
import com.elrafen.ondeck.widget.DigitButton;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeck.widget.TimeStandardBarChartView;
import com.elrafen.ondeck.widget.util.ViewGroupUtil;
import com.elrafen.ondeckparent.tabs.TabDescriptor;
import com.elrafen.util.DateUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The meets' screens from MainMenu's UpcomingMeets tab, on the server replacement's data. */
@RunWith(RobolectricTestRunner.class)
public class MeetsTest extends AppHost {

	// ---- helpers

	/** Logs in, lets the first sync run and opens the UpcomingMeets tab through the drawer's icon. */
	private MainMenu mainMenu;

	/**
	 * The field is replaced on every call so later steps can press MainMenu's extra_nav_button.
	 * The tab fills the meet list asynchronously, so the helper waits for its adapter and then
	 * steps once more so rows are laid out before callers read them.
	 */
	private MainMenu openUpcomingMeets(com.elrafen.ondeck.db.prefs.User u) {
		MainMenu mm = mainMenu = startMainMenu(u);
		awaitSync();
		tapTab(mm, TabDescriptor.UpcomingMeets);
		idleUntil(() -> list(R.id.meet_entry_selection_list).getAdapter() != null);
		step();
		return mm;
	}

	/** Runs the looper half a second (screens start 50 ms after they are asked for). */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	/**
	 * The top of MainMenu's nested screen stack. Every lookup below goes through it, so after a
	 * screen opens or finishes, lookups see the new top.
	 */
	private static NestedActivity top() {
		return MainMenu.getTopActivity();
	}

	/**
	 * Searches only the top screen's view. The generic return lets callers assign to the type they
	 * expect; a wrong type fails with ClassCastException at the call site.
	 */
	private static <T extends View> T view(int id) {
		return top().getView().findViewById(id);
	}

	private static ListView list(int id) {
		return view(id);
	}

	/** The texts of the visible text views under v that show any, depth first. */
	private static List<String> texts(View v) {
		List<String> rv = new ArrayList<>();
		// Hidden views and everything under them are skipped, and empty TextViews are left out, so
		// the list holds only what a user would read. Example: a group with a TextView "A", an
		// empty TextView and an invisible child gives ["A"].
		if (v.getVisibility() != View.VISIBLE) return rv;
		if (v instanceof TextView && ((TextView) v).length() > 0) rv.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rv.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return rv;
	}

	/** The row of a list that shows the text. */
	private static View row(ListView lv, String text) {
		// Only laid-out child rows are searched, not every adapter item. A missing text fails with
		// the list's visible texts in the message.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
		throw new AssertionError(text + " not in " + texts(lv));
	}

	/** The meet manager's events, once it has (re)loaded them. */
	private static ListView events() {
		// The manager loads its events in the background after opening or a day change, so this
		// waits for the adapter and then steps so rows exist.
		idleUntil(() -> list(R.id.meet_manage_event_list).getAdapter() != null);
		step();
		return list(R.id.meet_manage_event_list);
	}

	private static void clickEvent(String label) {
		ListView events = events();
		View r = row(events, label);
		// performItemClick needs the row's adapter position and id, so both are taken from the row
		// view itself rather than from its child index.
		int pos = events.getPositionForView(r);
		events.performItemClick(r, pos, events.getItemIdAtPosition(pos));
		step();
	}

	/** Opens the meet manager of Fall Invitational (meet 301). */
	private MeetManagerActivity openFallInvitational() {
		return openMeet("Fall Invitational");
	}

	/** Logs in as pat and opens the manager of the meet through its "meet entry" button. */
	private MeetManagerActivity openMeet(String name) {
		openUpcomingMeets(user("pat", "swim4fun"));
		// Each meet row carries its own buttons; the meet entry one opens the main manager.
		// events() then waits for its event list, so the returned manager is loaded.
		row(list(R.id.meet_entry_selection_list), name).findViewById(R.id.meet_entry_button).performClick();
		step();
		events();
		return (MeetManagerActivity) top();
	}

	/** Starts a swimmer search (searchMale, searchFemale, searchAll) and waits for what it found. */
	private static ExpandableListView search(Runnable start) {
		// start is one of the manager's search methods. The result list fills asynchronously, so
		// the helper waits for its adapter, then steps for layout.
		start.run();
		step();
		ExpandableListView found = view(R.id.meet_entry_swimmer_search_list);
		idleUntil(() -> found.getExpandableListAdapter() != null);
		step();
		return found;
	}

	/** Taps the day button of the meet's day (changeDay). */
	private static void showDay(int day) {
		// The day buttons are the siblings of meet_manage_sun. Only an enabled one whose value
		// equals day is clicked, so showDay(2) clicks the enabled button valued "2". If none
		// matches, nothing is clicked and the looper just steps.
		ViewGroup days = (ViewGroup) view(R.id.meet_manage_sun).getParent();
		for (int i = 0; i < days.getChildCount(); i++) {
			TURadioButton d = (TURadioButton) days.getChildAt(i);
			if (d.isEnabled() && String.valueOf(day).equals(d.getValueAsString())) d.performClick();
		}
		step();
	}

	/** Does what comes back to the meet manager, then runs the looper until it has shown the entries again. */
	private static void whenManagerReloads(MeetManagerActivity manager, Runnable action) {
		ListView entries = manager.getView().findViewById(R.id.meet_manage_race_list);
		// The race list gets a new adapter object when the manager reloads, so a change of
		// identity (!=) marks the reload.
		Object before = entries.getAdapter();
		action.run();
		idleUntil(() -> entries.getAdapter() != before);
		step();
	}

	/** The swimmer (or relay) of the chosen event's entry. */
	private static TextView athlete(int entry) {
		// entry is a child index among laid-out rows, which equals the entry's position while the
		// list is unscrolled.
		return list(R.id.meet_manage_race_list).getChildAt(entry).findViewById(R.id.race_row_athlete);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String day(int offset) {
		// offset days from now, formatted yyyy-MM-dd in the default time zone. day(-2) is two days
		// before today, the form the server data and the proof popup use.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * DateUtil.ONEDAY_Miliseconds));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// ---- UpcomingMeets

	@Test
	public void upcomingMeetsListsMeetsEndingFromTwoDaysAgoAndOpensTheirManagers() {
		// Moving a meet's end date two days back tests the lower edge of the listing: that meet
		// must still be listed.
		server.store.set("meet", 302, "endDate", day(-2));
		openUpcomingMeets(user("pat", "swim4fun"));
		ListView meets = list(R.id.meet_entry_selection_list);
		// the hidden Winter Time Trial is left out for parents
		assertEquals(3, meets.getAdapter().getCount());
		assertEquals(Arrays.asList("Dual Meet vs Bay", "Sharks Home Meet", "Fall Invitational"),
				Arrays.asList(texts(meets.getChildAt(0)).get(0), texts(meets.getChildAt(1)).get(0), texts(meets.getChildAt(2)).get(0)));
		// INVISIBLE, not GONE, so rows with and without a touchpad button keep the same layout.
		assertEquals(View.INVISIBLE, row(meets, "Fall Invitational").findViewById(R.id.touchpad_button).getVisibility());

		// The touchpad button opens the touchpad manager and the meet entry button opens the main
		// one. finish() plus step() returns to the meet list in between.
		row(meets, "Sharks Home Meet").findViewById(R.id.touchpad_button).performClick();
		step();
		assertTrue(top() instanceof TouchpadMeetManagerActivity);
		assertEquals("Sharks Home Meet", ((TextView) view(R.id.meet_manage_meet_name)).getText().toString());
		top().finish();
		step();
		row(list(R.id.meet_entry_selection_list), "Fall Invitational").findViewById(R.id.meet_entry_button).performClick();
		step();
		assertTrue(top() instanceof MainMeetManagerActivity);
		assertEquals("Fall Invitational", ((TextView) view(R.id.meet_manage_meet_name)).getText().toString());
	}

	// ---- MainMeetManagerActivity

	@Test
	public void meetManagerShowsTheDaysEventsWithTheParentsOwnEntries() {
		openFallInvitational();
		// The "mine" filter is on by default, so only entries of the parent's own swimmers are
		// listed.
		TURadioButton mine = view(R.id.filter_mine);
		assertTrue(mine.isChecked());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_kids_filter_label), mine.getText().toString());
		// day 1: only Sam's event, not Casey's or Drew's
		assertEquals(1, events().getAdapter().getCount());
		clickEvent("#3 F 11-12 100 Back");
		// A race row reads athlete, heat/lane and entry time; "1/5" is heat 1, lane 5, as the
		// picker test reads back.
		assertEquals(Arrays.asList("Sam Lee", "1/5", "1:21.20"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));

		// Changing the day reloads the event list; events() waits for the new one.
		showDay(2);
		assertEquals(2, events().getAdapter().getCount());
		clickEvent("#5 M 13-14 100 Free");
		assertEquals(Arrays.asList("Alex Lee", "2/2", "1:04.20"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));
		clickEvent("#4 F Open 200 Free *Relay");
		// A relay entry shows the relay's name where a swimmer's name would be.
		assertEquals("Relay A", texts(list(R.id.meet_manage_race_list).getChildAt(0)).get(0));
	}

	// ---- swimmer search

	@Test
	public void swimmerSearchFindsTheMeetsSwimmersByGenderAndName() {
		MeetManagerActivity manager = openFallInvitational();
		ExpandableListView found = search(() -> manager.searchMale(null));
		assertTrue(top() instanceof MeetEntrySwimmerSearch);
		assertEquals(2, found.getExpandableListAdapter().getGroupCount()); // Alex Lee and Drew Park
		top().finish();
		step();

		// The search box filters on Enter. The single remaining group is expanded, so its texts
		// run: swimmer, event, heat/lane, entry time.
		ExpandableListView all = search(() -> manager.searchAll(null));
		EditText box = view(R.id.meet_entry_swimmer_search_box);
		box.setText("casey");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		all.expandGroup(0);
		step();
		assertEquals(Arrays.asList("Casey Diaz", "#1 50 Free", "2/4", "37.90"), texts(all));

		// an entry found opens its event in the manager
		all.performItemClick(all.getChildAt(1), 1, all.getItemIdAtPosition(1));
		step();
		// Position 1 in the flattened list is group 0's first child, its entry. The click must
		// close the search and return to the very same manager instance (identity, not type) with
		// that entry's event selected.
		assertTrue(top() == manager);
		assertEquals(3001, ((Event) manager.getSelectedEvent()).dbid.get());
	}

	// ---- results

	@Test
	public void resultsShowTheRacesOfAnEntryWithSplitsAndTheStandardsBar() {
		openMeet("Dual Meet vs Bay");
		clickEvent("#1 F 11-12 50 Free");
		TextView sam = athlete(0);
		assertEquals(Color.RED, sam.getCurrentTextColor()); // it has results
		// Tapping a name that has results opens ResultsViewActivity, whose race list loads
		// asynchronously.
		sam.performClick();
		step();
		assertTrue(top() instanceof ResultsViewActivity);
		ListView races = list(R.id.list);
		idleUntil(() -> races.getAdapter() != null);
		step();
		// In the race rows, the two laps sum 16.10 + 17.35 = 33.45. Subtracting the entry time,
		// 33.45 − 33.90, gives the −0.45 shown last.
		assertEquals(Arrays.asList("Dual Meet vs Bay", "Sam Lee", "50 Free"),
				Arrays.asList(texts(view(R.id.meet_name)).get(0), texts(view(R.id.swimmer_name)).get(0), texts(view(R.id.event)).get(0)));
		// the race's heading (entry and finish time), its two laps and the total against the entry time
		assertEquals(Arrays.asList("Race 1", "33.90", "33.45", "1", "--.--", "16.10", "--.--", "16.10", "2", "--.--", "17.35", "--.--", "33.45",
				"33.90", "33.45", "-0.45"), texts(races));

		// The extra navigation button belongs to MainMenu, not the results screen; here it
		// switches the results to the standards bar chart.
		mainMenu.findViewById(R.id.extra_nav_button).performClick();
		step();
		TimeStandardBarChartView bar = view(R.id.bar_chart);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Sam (11) against the team's standards for 50 free, girls 11-12
		assertEquals(2, bar.getModel().getSize());
		// Times are in hundredths: 3600 and 3450 are 36.00 and 34.50, and the target 3345 is the
		// race's 33.45.
		assertEquals(Arrays.asList(3600, 3450), Arrays.asList(bar.getModel().getDuration(0), bar.getModel().getDuration(1)));
		assertEquals(3345, bar.getTargetTime());
		// a race's rows (its heading, its splits) choose its time for the bar
		races.performItemClick(races.getChildAt(0), 0, 0);
		races.performItemClick(races.getChildAt(3), 3, 3);
		// After the first and fourth rows are tapped, the target is still the race's 33.45.
		assertEquals(3345, bar.getTargetTime());
	}

	@Test
	public void resultsOfASwimmerWithoutAMemberRecordShowTheOpenAgeStandards() {
		openUpcomingMeets(user("jordan", "lane4"));
		// This parent's meet is the touchpad one, opened through its touchpad button.
		row(list(R.id.meet_entry_selection_list), "Sharks Home Meet").findViewById(R.id.touchpad_button).performClick();
		step();
		clickEvent("#1 F 9-10 50 Free");
		row(list(R.id.meet_manage_race_list), "Ava Lane").findViewById(R.id.race_row_athlete).performClick();
		step();
		ListView races = list(R.id.list);
		idleUntil(() -> races.getAdapter() != null);
		step();
		// Ava of Bay Dolphins has no member record: she counts as age 0
		mainMenu.findViewById(R.id.extra_nav_button).performClick();
		step();
		TimeStandardBarChartView bar = view(R.id.bar_chart);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// With no standards the bar still becomes visible and still has a target time.
		assertEquals(0, bar.getModel().getSize()); // no 50 free standard for girls is open at the low end
		assertEquals(3690, bar.getTargetTime());
	}

	// ---- race timer

	@Test
	public void raceTimerStartsOnAShakeTimesLapsAndSavesAResult() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added to the shadow sensor manager so the timer screen has one to
		// listen to for shake-to-start.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MeetManagerActivity manager = openFallInvitational();
		// The preference is set after login and before the timer opens, so the timer reads it when
		// it starts.
		MainMenu.getActivePreference().shakeToStart.set(true);
		clickEvent("#3 F 11-12 100 Back");
		// Ticking an entry's checkbox turns the extra navigation button into "Time race" for that
		// entry.
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_checkbox).performClick();
		TextView nav = mainMenu.findViewById(R.id.extra_nav_button);
		assertEquals("Time race", nav.getText().toString());
		nav.performClick();
		step();
		assertTrue(top() instanceof RaceTimerActivity);
		assertEquals(Arrays.asList("100 Back \u2013 Heat 1", "Lane 5 \u2013 Sam Lee", "Lap every 50 (tap to change)", "Start"),
				texts((View) view(R.id.race_timer_label).getParent()));

		// A single reading of {50, 0, 0} acts as the shake that starts the watch.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 50, 0, 0 }).build());
		View timer = view(R.id.big_timer1);
		Button lap = timer.findViewById(R.id.lap_button);
		// Timeline: a tap at 30 s is undone, lap 1 is tapped at 32 s, and 33 s later the second
		// tap ends at 65 s. A 100 with laps every 50 has two laps, so that tap stops the watch at
		// 1:05.00.
		idle(30000);
		lap.performClick(); // 30.00, then undone
		idle(1000);
		// While the last tap can be undone, the button offers it; undoing drops the 30.00 tap, so
		// lap 1 counts from the start.
		assertEquals("Undo tap", nav.getText().toString());
		nav.performClick();
		idle(1000);
		lap.performClick(); // lap 1 at 32.00
		idle(33000);
		lap.performClick(); // the last lap of 100 on 50s stops the watch at 1:05.00
		assertEquals("Undo stop", ((Button) timer.findViewById(R.id.stop_button)).getText().toString());
		step();
		// After the stop the button saves the result and returns to the manager, whose race list
		// reloads.
		assertEquals("Save, done", nav.getText().toString());
		whenManagerReloads(manager, nav::performClick);
		assertTrue(top() instanceof MainMeetManagerActivity);
		ArrayList<UnofficialResult> saved = POMFactory.getFactory().getPOM().getAll(DB.unofficialresult, null, null);
		// The server's data already holds two unofficial results, so exactly one is new, and it is
		// taken as the last one getAll returns.
		assertEquals(1, saved.size() - 2); // beside the server's two
		UnofficialResult mine = saved.get(saved.size() - 1);
		// lap times (the host's clock gains a few hundredths over the taps)
		int[] laps = mine.splits.get();
		assertEquals(2, laps.length);
		// 3200 and 3300 hundredths are laps of 32.00 and 33.00, each allowed ±0.10. The total must
		// be their exact sum, about 6500 = 1:05.00.
		assertEquals(3200, laps[0], 10);
		assertEquals(3300, laps[1], 10);
		assertEquals(laps[0] + laps[1], mine.time.get());

		// it shows in the entry's results, and may be deleted there
		assertEquals(Color.RED, athlete(0).getCurrentTextColor());
		athlete(0).performClick();
		step();
		ListView races = list(R.id.list);
		idleUntil(() -> races.getAdapter() != null);
		step();
		// The row shows heading, the entry time 1:21.20, the saved time (hundredths divided by
		// 100.0 into seconds) and the Delete label.
		assertEquals(Arrays.asList("Race 1", "1:21.20", TimeString.stringWithTimeInterval(mine.time.get() / 100.0, false), "Delete"),
				texts(races.getChildAt(0)));
		races.getChildAt(0).findViewById(R.id.delete_button).performClick();
		// Delete asks for confirmation first. Once confirmed, the list is empty and only the
		// server's two results remain in the database.
		idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.confirm_delete_result).equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		assertEquals(0, races.getAdapter().getCount());
		assertEquals(2, POMFactory.getFactory().getPOM().getEntityCount(DB.unofficialresult));
	}

	@Test
	public void raceTimerShowsTheEntryTimeToTheHundredth() {
		openFallInvitational();
		// filter_all lists every swimmer's entries, which this event needs because its entry is
		// not the parent's.
		view(R.id.filter_all).performClick();
		step();
		clickEvent("#2 M 11-12 50 Free");
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_checkbox).performClick();
		mainMenu.findViewById(R.id.extra_nav_button).performClick();
		// synchroStart is called directly, so this test needs no sensor or shake.
		step();
		((RaceTimerActivity) top()).synchroStart(null);
		// Drew's entry time, shown once the race runs
		assertEquals("34.55", ((TextView) view(R.id.big_timer1).findViewById(R.id.time_entered)).getText().toString());
	}

	// ---- heat and lane

	@Test
	public void heatAndLanePickedOrScratchedAreSavedOnTheEntry() {
		MeetManagerActivity manager = openFallInvitational();
		clickEvent("#3 F 11-12 100 Back");
		// Tapping a row's heat/lane cell opens the picker for that entry.
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_heat_lane).performClick();
		step();
		assertTrue(top() instanceof HeatLanePickerActivity);
		assertEquals("Sam Lee - 100 Back", texts(view(R.id.meet_heat_lane_assignment_label)).get(0));
		assertEquals(Arrays.asList("0", "1", "0", "5"), checkedDigits()); // heat 1, lane 5
		// The heat gets tens 1 and ones 2, giving 12, and the lane gets ones 3 with tens 0, giving
		// 3. The checked digits become [1, 2, 0, 3], which the row shows as "12/3".
		digit(R.id.heat, 0, "1").performClick();
		digit(R.id.heat, 1, "2").performClick();
		digit(R.id.lane, 1, "3").performClick();
		assertEquals(Arrays.asList("1", "2", "0", "3"), checkedDigits());
		// laneSelected saves and closes the picker, which makes the manager reload its race list.
		whenManagerReloads(manager, () -> ((HeatLanePickerActivity) top()).laneSelected(null));
		assertEquals(Arrays.asList("Sam Lee", "12/3", "1:21.20"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));
		POM pom = POMFactory.getFactory().getPOM();
		EventEntry sam = new EventEntry(null, false);
		// Reloading the entry from the local POM proves the picked values reached storage, not
		// just the row.
		assertTrue(pom.findAny(sam, EventEntry.DBID, 30031));
		assertEquals(12, sam.heat.get());
		assertEquals(3, sam.lane.get());

		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_heat_lane).performClick();
		step();
		// Scratching stores heat -1, which the row shows as "--/--". findAny refreshes the same
		// EventEntry object with the stored values.
		whenManagerReloads(manager, () -> ((HeatLanePickerActivity) top()).scratch(null));
		assertEquals("--/--", texts(list(R.id.meet_manage_race_list).getChildAt(0)).get(1));
		assertTrue(pom.findAny(sam, EventEntry.DBID, 30031));
		assertEquals(-1, sam.heat.get());
	}

	/** The digit button of a row (0 tens, 1 ones) of the heat or lane picker. */
	private static View digit(int block, int row, String text) {
		// block is the heat or lane group and row is its child group; buttons are matched by their
		// text. A missing digit fails with an AssertionError naming it.
		ViewGroup digits = (ViewGroup) ((ViewGroup) view(block)).getChildAt(row);
		for (int i = 0; i < digits.getChildCount(); i++)
			if (((TextView) digits.getChildAt(i)).getText().toString().equals(text)) return digits.getChildAt(i);
		throw new AssertionError(text);
	}

	/** The checked digits of the heat, then of the lane. */
	private static List<String> checkedDigits() {
		// Heat first, then lane, in the order findChildViewsOfType returns them. With one checked
		// button per row this gives heat tens, heat ones, lane tens, lane ones.
		List<String> rv = new ArrayList<>();
		for (int block : new int[] { R.id.heat, R.id.lane })
			for (DigitButton d : ViewGroupUtil.findChildViewsOfType((ViewGroup) view(block), DigitButton.class))
				if (d.isChecked()) rv.add(d.getText().toString());
		return rv;
	}

	// ---- touchpad meet

	@Test
	public void touchpadMeetShowsTheParentsSwimmersEntriesAndResults() {
		openUpcomingMeets(user("jordan", "lane4"));
		row(list(R.id.meet_entry_selection_list), "Sharks Home Meet").findViewById(R.id.touchpad_button).performClick();
		step();
		MeetManagerActivity manager = (MeetManagerActivity) top();
		// This login's touchpad manager starts with every entry shown, not just the parent's.
		assertEquals(3, events().getAdapter().getCount());
		clickEvent("#1 F 9-10 50 Free");
		assertEquals(2, list(R.id.meet_manage_race_list).getAdapter().getCount()); // Casey and Ava of Bay Dolphins

		view(R.id.filter_mine).performClick(); // Casey's and Riley's events, Casey's entry only
		step();
		// With "mine" on, the event count stays three; only the entries inside the event shrink,
		// to one.
		assertEquals(3, events().getAdapter().getCount());
		clickEvent("#1 F 9-10 50 Free");
		assertEquals(Arrays.asList("Casey Diaz", "1/4", "37.90"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));
		assertEquals(1, list(R.id.meet_manage_race_list).getAdapter().getCount());
		athlete(0).performClick();
		step();
		ListView races = list(R.id.list);
		idleUntil(() -> races.getAdapter() != null);
		step();
		// These are the first seven visible texts of the results screen: the header fields, Help,
		// the race heading, the entry time and the finish time.
		assertEquals(Arrays.asList("Sharks Home Meet", "Casey Diaz", "50 Free", "Help", "Race 1", "37.90", "37.55"),
				texts(top().getView()).subList(0, 7));
		top().finish();
		step();

		ExpandableListView found = search(() -> manager.searchFemale(null));
		assertTrue(top() instanceof TouchpadSwimmerSearch);
		assertEquals(2, found.getExpandableListAdapter().getGroupCount()); // Ava Lane and Casey Diaz
		// Texts read in display order: a group's name, its entry rows, then the next group's name.
		assertEquals(Arrays.asList("Ava Lane", "#1 50 Free", "1/5", "37.02", "Casey Diaz"), texts(found));
	}

	// ---- check-in

	/** Opens the touchpad meet's check-in through its button on UpcomingMeets. */
	private void openCheckin(String username, String password) {
		openUpcomingMeets(user(username, password));
		// The check-in button must be visible for this login before it is clicked. Clicking it
		// opens the picker or, for an admin, a choice dialog.
		View button = row(list(R.id.meet_entry_selection_list), "Sharks Home Meet").findViewById(R.id.checkins_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		step();
	}

	@Test
	public void checkinOfficialMarksSwimmersPresentAndSyncsThem() {
		openCheckin("jordan", "lane4");
		// The picker is kept so the test can check later that it is back on top after the sync.
		CheckinPickerActivity checkin = (CheckinPickerActivity) top();
		step();
		ListView swimmers = list(R.id.list);
		// the swimmers of the check-in's session by last name (D, L, O: Casey, Riley, Ava, Max); Casey is present already
		assertEquals(7, swimmers.getAdapter().getCount());
		assertEquals(Arrays.asList("D", "Diaz, Casey", "Diaz, Riley", "L"), texts(swimmers).subList(0, 4));
		assertTrue(((CheckBox) row(swimmers, "Diaz, Casey").findViewById(R.id.check)).isChecked());
		assertFalse(((CheckBox) row(swimmers, "Diaz, Riley").findViewById(R.id.check)).isChecked());

		// Clicking a swimmer opens that swimmer's entry list, a new screen that also uses
		// R.id.list.
		View riley = row(swimmers, "Diaz, Riley");
		swimmers.performItemClick(riley, swimmers.getPositionForView(riley), swimmers.getItemIdAtPosition(swimmers.getPositionForView(riley)));
		step();
		ListView entries = list(R.id.list);
		idleUntil(() -> entries.getAdapter() != null);
		step();
		assertEquals(Arrays.asList("Individual entries", "50 Back"), texts(entries));
		// a swimmer not checked in yet comes with all entries ticked
		assertTrue(((CheckBox) row(entries, "50 Back").findViewById(R.id.checkbox)).isChecked());
		// picked in the last five minutes of the check-in, the swimmers present are sent at once
		checkin.checkin.deadline.set(new Date(System.currentTimeMillis() + 120000));
		// The deadline two minutes (120000 ms) ahead falls inside the last five minutes, so
		// pressing the button sends at once. awaitSync waits for that send, after which the server
		// must hold a present record for entry 5203.
		mainMenu.findViewById(R.id.extra_nav_button).performClick();
		awaitSync();
		step();
		assertTrue(top() == checkin);
		assertTrue(((CheckBox) row(list(R.id.list), "Diaz, Riley").findViewById(R.id.check)).isChecked());
		assertTrue(server.store.all("touchpadcheckinpresent").stream().anyMatch(r -> "5203".equals(r.get("entryDBID"))));
	}

	@Test
	public void checkinAdminChoosesTheOfficialsAndSyncsThem() {
		openCheckin("morgan", "admin90");
		// An admin first gets a choice dialog. The Officials button is found by its label across
		// all three button slots, so the test does not depend on which slot holds it.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.admin_or_checkin), dialogMessage());
		for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
			if ("Officials".equals(choice.getButton(b).getText().toString())) choice.getButton(b).performClick();
		step();
		assertTrue(top() instanceof CheckinOfficialAdminActivity);
		ListView accounts = list(R.id.list);
		idleUntil(() -> accounts.getAdapter() != null);
		step();
		// the active accounts by last name (C, D, L, P), Jordan ticked as the official
		assertEquals(8, accounts.getAdapter().getCount());
		assertEquals(Arrays.asList("C", "Chen, Morgan", "D", "Diaz, Jordan", "L", "Lee, Pat"), texts(accounts).subList(0, 6));
		assertTrue(((CheckBox) row(accounts, "Diaz, Jordan").findViewById(R.id.checkbox)).isChecked());
		// The first click unticks the current official and the second ticks another account. After
		// the sync, the server's officials must be exactly that account.
		row(accounts, "Diaz, Jordan").findViewById(R.id.checkbox).performClick();
		row(accounts, "Lee, Pat").findViewById(R.id.checkbox).performClick();
		mainMenu.findViewById(R.id.extra_nav_button).performClick();
		awaitSync();
		assertEquals(Arrays.asList("1001"), server.store.all("touchpadcheckinofficial").stream().map(r -> r.get("accountDBID")).collect(Collectors.toList()));
	}

	// ---- push messages

	/** Delivers a push message to GCMIntentService as the device's push service does. */
	private static void push(String code, String... extras) {
		// Builds a GCM receive intent with "code" and then the extras as key/value pairs, so
		// extras needs an even length. The service handles it synchronously, and step() lets the
		// UI work it posted run.
		Intent message = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		message.putExtra("code", code);
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		step();
	}

	/** Answers yes to MainMenu's question, which must be the one given. */
	private static void answerYes(int question) {
		// The message is checked before the click, so a different question fails the test instead
		// of being answered.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(question), dialogMessage());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
	}

	@Test
	public void pushMessagesOpenTheTouchpadMeetAfterASyncIfNeededOrPostANotification() {
		MainMenu mm = startMainMenu(user("pat", "swim4fun"));
		awaitSync();
		idle(10000); // MainMenu's registration: the host has no push service, so it ends quietly
		assertFalse(GCMRegistrar.isRegistered(mm));
		// lastSync is the reference the pushes' updateTime values are placed before and after.
		long lastSync = MainMenu.getActivePreference().lastDownload.get().getTime();

		// seeded heats, older than the last sync: MainMenu (brought to the front) offers the meet
		push("1", "mid", "501", "message", "Heats are seeded", "updateTime", Long.toString(lastSync - 60000));
		// The service starts MainMenu through the application. Robolectric only records that
		// start, so the test hands the intent to the running MainMenu through onNewIntent.
		Intent toMainMenu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), toMainMenu.getComponent().getClassName());
		mm.onNewIntent(toMainMenu);
		answerYes(R.string.jump_to_seeded_screen);
		assertTrue(top() instanceof TouchpadMeetManagerActivity);
		// Opening the meet also switches MainMenu to the UpcomingMeets tab.
		assertEquals(TabDescriptor.UpcomingMeets.getTabTag(), mm.getTabHost().getCurrentTabTag());
		top().finish();
		step();

		// results newer than the last sync: a sync first, then the meet
		push("2", "mid", "501", "message", "Results are in", "updateTime", Long.toString(System.currentTimeMillis() + 60000));
		// This updateTime is a minute ahead of now, newer than the last sync, so MainMenu asks to
		// sync before offering the results.
		mm.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		answerYes(R.string.sync_to_get_data);
		awaitSync();
		// The sync must move lastDownload past its earlier value before the results are offered.
		assertTrue(MainMenu.getActivePreference().lastDownload.get().getTime() > lastSync);
		answerYes(R.string.jump_to_results_screen);
		assertTrue(top() instanceof TouchpadMeetManagerActivity);

		// an instant message is a notification
		push("3", "tag", "7", "message", "Practice is cancelled today.");
		// The "tag" extra, 7, is the id the notification is posted under.
		NotificationManager notifications = (NotificationManager) mm.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Practice is cancelled today.", shadowOf(shadowOf(notifications).getNotification(7)).getContentText().toString());
	}

	// ---- proof of time

	@Test
	public void seedTimeShowsWhereItWasSwumOrNoProof() {
		// Changed on the server before login, so the first sync carries the new value.
		server.store.set("individualentry", 30051, "entryTime", "6400");
		openFallInvitational();
		clickEvent("#3 F 11-12 100 Back");
		// Tapping the time cell shows a proof popup, which the application's shadow records once
		// it appears.
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_time).performClick();
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow proof = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// the meet and date of the time, then the entry's splits: number, lap, total
		assertEquals(Arrays.asList("Summer Champs", day(-40), "1", "39.90", "39.90", "2", "41.30", "1:21.20"),
				texts(proof.getContentView()));
		proof.dismiss();

		// On day 2 this entry has no recorded swim, so the tap ends in a dialog. The wait for the
		// "No proof found" message is the check.
		showDay(2);
		clickEvent("#5 M 13-14 100 Free");
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_time).performClick();
		idleUntil(() -> "No proof found".equals(dialogMessage()));
	}
}
