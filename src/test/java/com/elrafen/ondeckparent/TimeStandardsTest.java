/*
 * Exercises the time-standards tab against the test server by reading the lists as they are drawn.
 * freshProcess clears the static cache and the MeetPOM singleton, because both outlive a test in
 * the same JVM and would otherwise carry one test's data into the next. shown flattens an
 * expandable list into group and child texts, picker reads or taps the picker's checkbox rows, and
 * tapChild clicks a child by its flat position. The tap, settle and top helpers from PastMeetsTest
 * always act on the activity at the top.
 */
package com.elrafen.ondeckparent;

import static com.elrafen.ondeckparent.PastMeetsTest.openTab;
import static com.elrafen.ondeckparent.PastMeetsTest.settle;
import static com.elrafen.ondeckparent.PastMeetsTest.tap;
import static com.elrafen.ondeckparent.PastMeetsTest.text;
import static com.elrafen.ondeckparent.PastMeetsTest.texts;
import static com.elrafen.ondeckparent.PastMeetsTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.elrafen.db.android.MeetPOM;
import com.elrafen.ondeck.activities.timestandards.TimeStandardPickerActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The TimeStandards tab (REST getUriForTimeStandards, getUriForTimeStandardDetails), its standards picker and the athletes against a cut (getUriForMeetsSwum, getUriForTeamBestTimes). */
@RunWith(RobolectricTestRunner.class)
public class TimeStandardsTest extends AppHost {

	@Before
	public void freshProcess() {
		TimeStandardsCache.invalidate();
		ReflectionHelpers.setStaticField(MeetPOM.class, "meetPOM", null);
	}

	/** The sections and rows of an expandable list, as drawn. */
	static List<String> shown(int listId) {
		ExpandableListView list = (ExpandableListView) top().findViewById(listId);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> rv = new ArrayList<>();
		// A list with no adapter yet gives an empty result, which is what the LCM case below
		// expects.
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			rv.add(texts(a.getGroupView(g, true, null, list)).trim());
			for (int c = 0; c < a.getChildrenCount(g); c++)
				rv.add(texts(a.getChildView(g, c, false, null, list)).trim());
		}
		return rv;
	}

	private MainMenu standardsTab() {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.TimeStandards);
		return mm;
	}

	@Test
	public void cutsOfTheChosenEventByAgeGroupCachedForFifteenMinutes() {
		standardsTab(); // boys, yards, free, 50
		assertEquals(List.of("11-12", "Motivational B B 35.00"), shown(R.id.list));
		tap("Female");
		assertFalse(((CompoundButton) top().findViewById(R.id.time_standards_button_male)).isChecked());
		assertEquals(List.of("9-10", "PC Age Group Champs AG 38.00", "11-12", "PC Age Group Champs AG 34.50",
				"Motivational B B 36.00"), shown(R.id.list));
		tap("100");
		tap("Back");
		assertEquals(List.of("11-12", "PC Age Group Champs AG 1:22.00"), shown(R.id.list));
		tap("LCM");
		// No cuts exist for this event in long-course metres, so the list is empty and the
		// empty-state view shows instead.
		assertEquals(List.of(), shown(R.id.list));
		assertEquals(View.VISIBLE, top().findViewById(R.id.time_standards_empty).getVisibility());

		// The rename on the server is not seen on the next tap, because the cache is still fresh
		// and answers from memory.
		server.store.set("standard", 11, "name", "PC Champs");
		tap("SCY");
		assertEquals(List.of("11-12", "PC Age Group Champs AG 1:22.00"), shown(R.id.list));
		// Moving lastRefresh back by the full fifteen minutes makes the cache count as expired, so
		// the next tap fetches again and the new name appears.
		ReflectionHelpers.setStaticField(TimeStandardsCache.class, "lastRefresh", System.currentTimeMillis() - 15 * 60 * 1000);
		tap("SCY");
		assertEquals(List.of("11-12", "PC Champs AG 1:22.00"), shown(R.id.list));
	}

	@Test
	public void pickedStandardsAreSavedAndShown() {
		MainMenu mm = standardsTab();
		mm.findViewById(R.id.extra_nav_button).performClick();
		settle();
		assertTrue(top() instanceof TimeStandardPickerActivity);
		// sections by LSC; the team's own (PC) are ticked at first
		List<String> rows = List.of("[ ] FW", "[ ] Far West Sectionals", "[x] PC", "[x] Motivational B", "[x] PC Age Group Champs");
		// Passing null taps nothing and only reads the ticks.
		assertEquals(rows, picker(null));
		mm.onStart(); // Home, then back to the app: the picker comes back to the top and loads again
		settle();
		assertEquals(rows, picker(null));
		// Each tap toggles a row. Far West Sectionals is ticked and Motivational B is unticked,
		// leaving standards 11 and 13 to save.
		picker("Far West Sectionals");
		picker("Motivational B");
		mm.findViewById(R.id.extra_nav_button).performClick(); // Save
		settle();
		// Sorted first because the order of the saved ids is not what is being checked.
		assertArrayEquals(new long[] {11, 13}, java.util.Arrays.stream(MainMenu.getActivePreference().visibleStandards.get()).sorted().toArray());
		tap("100");
		// Only the kept standards show. Boys' 50 free had only a Motivational B cut, so it is
		// empty now.
		assertEquals(List.of("Open", "Far West Sectionals S 56.00"), shown(R.id.list));
		tap("50");
		assertEquals(List.of(), shown(R.id.list));
	}

	@Test
	public void teamsBestTimesAgainstACutThenTheMeetOfASwim() {
		standardsTab();
		tap("Female");
		// With Female chosen, group 0 is 9-10 and group 1 is 11-12, so child 0 is the AG cut at
		// 34.50.
		tapChild(R.id.list, 1, 0); // 11-12, the AG cut
		assertEquals("PC Age Group Champs (AG)", text(R.id.name));
		assertEquals("34.50", text(R.id.time));
		// Each difference is the best time minus the cut: 33.90 - 34.50 = -0.60, 34.98 - 34.50 =
		// +0.48 and 37.90 - 34.50 = +3.40.
		assertEquals(List.of("Made the cut", "Sam Lee 11 33.90 -0.60", "Not yet", "Taylor Chen 14 34.98 +0.48",
				"Casey Diaz 10 37.90 +3.40"), shown(R.id.athlete_list));
		tap(">"); // the next cut: 11-12 B
		assertEquals("Motivational B (B)", text(R.id.name));
		// Against the 36.00 B cut, 33.90 gives -2.10 and 34.98 gives -1.02, so Taylor moves up
		// into "Made the cut".
		assertEquals(List.of("Made the cut", "Sam Lee 11 33.90 -2.10", "Taylor Chen 14 34.98 -1.02", "Not yet",
				"Casey Diaz 10 37.90 +1.90"), shown(R.id.athlete_list));
		Preference prefs = MainMenu.getActivePreference(); // the filter that Preferences sets
		prefs.timeStandardFiltering.set(TimeStandardFiltering.FilterByAgeHigh);
		tap("<");
		// FilterByAgeHigh drops Taylor, who at 14 is above the 11-12 group, but keeps Casey at 10.
		assertEquals(List.of("Made the cut", "Sam Lee 11 33.90 -0.60", "Not yet", "Casey Diaz 10 37.90 +3.40"),
				shown(R.id.athlete_list));
		prefs.timeStandardFiltering.set(TimeStandardFiltering.StrictAgeFiltering);
		tap(">");
		// StrictAgeFiltering keeps only swimmers aged 11-12. The "Not yet" header still shows with
		// no rows under it.
		assertEquals(List.of("Made the cut", "Sam Lee 11 33.90 -2.10", "Not yet"), shown(R.id.athlete_list));
		tapChild(R.id.athlete_list, 0, 0); // Sam's best, at the summer meet
		assertEquals("Summer Champs", text(R.id.meet_name));
	}

	private static void tapChild(int listId, int group, int child) {
		ExpandableListView list = (ExpandableListView) top().findViewById(listId);
		// The packed group/child position is turned into the list's flat index, which counts group
		// rows and the children of expanded groups.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		settle();
	}

	/** The picker's rows with their ticks ("[x] name"), or a tap on the named one. */
	static List<String> picker(String tapOn) {
		android.widget.ListView list = (android.widget.ListView) top().findViewById(R.id.list);
		List<String> rv = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row view is built fresh from the adapter. The tick is read after any tap, so
			// the list returned shows the state after the tap.
			android.widget.CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox);
			if (box.getText().toString().equals(tapOn)) box.performClick();
			rv.add((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		}
		return rv;
	}
}
