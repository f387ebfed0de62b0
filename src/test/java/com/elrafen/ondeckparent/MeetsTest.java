package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.meetentry.MainMeetManagerActivity;
import com.elrafen.ondeck.activities.meetentry.MeetEntrySwimmerSearch;
import com.elrafen.ondeck.activities.meetentry.MeetManagerActivity;
import com.elrafen.ondeck.activities.meetentry.TouchpadMeetManagerActivity;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The meets' screens from MainMenu's UpcomingMeets tab, on the server replacement's data. */
@RunWith(RobolectricTestRunner.class)
public class MeetsTest extends AppHost {

	// ---- helpers

	/** Logs in, lets the first sync run and opens the UpcomingMeets tab through the drawer's icon. */
	private MainMenu openUpcomingMeets(com.elrafen.ondeck.db.prefs.User u) {
		MainMenu mm = startMainMenu(u);
		awaitSync();
		ViewGroup icons = mm.findViewById(R.id.tabs);
		icons.getChildAt(mm.getValidTabs().indexOf(TabDescriptor.UpcomingMeets)).performClick();
		idleUntil(() -> list(R.id.meet_entry_selection_list).getAdapter() != null);
		step();
		return mm;
	}

	/** Runs the looper half a second (screens start 50 ms after they are asked for). */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static NestedActivity top() {
		return MainMenu.getTopActivity();
	}

	private static <T extends View> T view(int id) {
		return top().getView().findViewById(id);
	}

	private static ListView list(int id) {
		return view(id);
	}

	/** The texts of the visible text views under v that show any, depth first. */
	private static List<String> texts(View v) {
		List<String> rv = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return rv;
		if (v instanceof TextView && ((TextView) v).length() > 0) rv.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rv.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return rv;
	}

	/** The row of a list that shows the text. */
	private static View row(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
		throw new AssertionError(text + " not in " + texts(lv));
	}

	private static void clickEvent(String label) {
		ListView events = list(R.id.meet_manage_event_list);
		View r = row(events, label);
		int pos = events.getPositionForView(r);
		events.performItemClick(r, pos, events.getItemIdAtPosition(pos));
		step();
	}

	/** Opens the meet manager of Fall Invitational (meet 301). */
	private MeetManagerActivity openFallInvitational() {
		openUpcomingMeets(user("pat", "swim4fun"));
		row(list(R.id.meet_entry_selection_list), "Fall Invitational").findViewById(R.id.meet_entry_button).performClick();
		step();
		idleUntil(() -> list(R.id.meet_manage_event_list).getAdapter() != null);
		step();
		return (MeetManagerActivity) top();
	}

	/** Taps the day button of the meet's day (changeDay). */
	private static void showDay(int day) {
		ViewGroup days = (ViewGroup) view(R.id.meet_manage_sun).getParent();
		for (int i = 0; i < days.getChildCount(); i++) {
			TURadioButton d = (TURadioButton) days.getChildAt(i);
			if (d.isEnabled() && String.valueOf(day).equals(d.getValueAsString())) d.performClick();
		}
		step();
	}

	private static String day(int offset) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// ---- 1. UpcomingMeets

	@Test
	public void upcomingMeetsListsMeetsEndingFromTwoDaysAgoAndOpensTheirManagers() {
		server.store.set("meet", 302, "endDate", day(-2));
		openUpcomingMeets(user("pat", "swim4fun"));
		ListView meets = list(R.id.meet_entry_selection_list);
		// the hidden Winter Time Trial is left out for parents
		assertEquals(3, meets.getAdapter().getCount());
		assertEquals(Arrays.asList("Dual Meet vs Bay", "Sharks Home Meet", "Fall Invitational"),
				Arrays.asList(texts(meets.getChildAt(0)).get(0), texts(meets.getChildAt(1)).get(0), texts(meets.getChildAt(2)).get(0)));
		assertEquals(View.INVISIBLE, row(meets, "Fall Invitational").findViewById(R.id.touchpad_button).getVisibility());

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

	// ---- 2. MainMeetManagerActivity

	@Test
	public void meetManagerShowsTheDaysEventsWithTheParentsOwnEntries() {
		openFallInvitational();
		TURadioButton mine = view(R.id.filter_mine);
		assertTrue(mine.isChecked());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_kids_filter_label), mine.getText().toString());
		// day 1: only Sam's event, not Casey's or Drew's
		assertEquals(1, list(R.id.meet_manage_event_list).getAdapter().getCount());
		clickEvent("#3 F 11-12 100 Back");
		assertEquals(Arrays.asList("Sam Lee", "1/5", "1:21.20"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));

		showDay(2);
		ListView events = list(R.id.meet_manage_event_list);
		assertEquals(2, events.getAdapter().getCount());
		clickEvent("#5 M 13-14 100 Free");
		assertEquals(Arrays.asList("Alex Lee", "2/2", "1:04.20"), texts(list(R.id.meet_manage_race_list).getChildAt(0)));
		clickEvent("#4 F Open 200 Free *Relay");
		assertEquals("Relay A", texts(list(R.id.meet_manage_race_list).getChildAt(0)).get(0));
	}

	// ---- 3. swimmer search

	@Test
	public void swimmerSearchFindsTheMeetsSwimmersByGenderAndName() {
		MeetManagerActivity manager = openFallInvitational();
		manager.searchMale(null);
		step();
		ExpandableListView found = view(R.id.meet_entry_swimmer_search_list);
		idleUntil(() -> found.getExpandableListAdapter() != null);
		step();
		assertTrue(top() instanceof MeetEntrySwimmerSearch);
		assertEquals(2, found.getExpandableListAdapter().getGroupCount()); // Alex Lee and Drew Park
		top().finish();
		step();

		manager.searchAll(null);
		step();
		ExpandableListView all = view(R.id.meet_entry_swimmer_search_list);
		idleUntil(() -> all.getExpandableListAdapter() != null);
		step();
		EditText box = view(R.id.meet_entry_swimmer_search_box);
		box.setText("casey");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		all.expandGroup(0);
		step();
		assertEquals(Arrays.asList("Casey Diaz", "#1 50 Free", "2/4", "37.90"), texts(all));

		// an entry found opens its event in the manager
		all.performItemClick(all.getChildAt(1), 1, all.getItemIdAtPosition(1));
		step();
		assertTrue(top() == manager);
		assertEquals(3001, ((Event) manager.getSelectedEvent()).dbid.get());
	}

	// ---- 7. proof of time

	@Test
	public void seedTimeShowsWhereItWasSwumOrNoProof() {
		server.store.set("individualentry", 30051, "entryTime", "6400");
		openFallInvitational();
		clickEvent("#3 F 11-12 100 Back");
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_time).performClick();
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow proof = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// the meet and date of the time, then the entry's splits: number, lap, total
		assertEquals(Arrays.asList("Summer Champs", day(-40), "1", "39.90", "39.90", "2", "41.30", "1:21.20"),
				texts(proof.getContentView()));
		proof.dismiss();

		showDay(2);
		clickEvent("#5 M 13-14 100 Free");
		list(R.id.meet_manage_race_list).getChildAt(0).findViewById(R.id.race_row_time).performClick();
		idleUntil(() -> "No proof found".equals(dialogMessage()));
	}
}
