/*
 * Tests the PastMeets tab and a past meet's result screens through the UI, against the server from
 * AppHost. It covers the attended meets grouped by year, the download and reuse of a meet's
 * results database, and the result filters, search and sort. It also covers a swimmer's history
 * with its time-standards chart. The before-method clears static caches so no meet or standards
 * carry over between tests. Helpers act on the top nested activity and settle the looper after
 * each click, and flatten adapter rows into text. openMeet finds a meet by name, and meetFile maps
 * a meet id to its database file, which a test ages by hand to trigger the one-week cleanup.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.MeetPOM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.results.PastMeetHistoryActivity;
import com.elrafen.ondeck.activities.results.PastMeetsActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.widget.TimeStandardBarChartView;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import teamserver.Store;

/** The PastMeets tab (REST getUriForMeetsAttended) and a past meet's results (getMeetURI, PastMeetsDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class PastMeetsTest extends AppHost {

	@Before
	public void noMeetOpen() {
		// The standards cache and the meet POM are static, so without this reset a meet or
		// standards loaded by an earlier test would be reused.
		TimeStandardsCache.invalidate();
		ReflectionHelpers.setStaticField(MeetPOM.class, "meetPOM", null); // the process's cache of the open meet
	}

	static NestedActivity top() {
		return MainMenu.getTopActivity();
	}

	static void openTab(MainMenu mm, TabDescriptor tab) {
		tapTab(mm, tab);
		// Lets the tab's queued work finish, so callers can read its views at once.
		settle();
	}

	static void click(int id) {
		top().findViewById(id).performClick();
		settle();
	}

	/** Clicks the screen's button with this label. */
	static void tap(String label) {
		// Searches the whole view tree depth-first for exact text, so when a label appears twice
		// the earlier view is clicked.
		View b = find(top().getView(), label);
		if (b == null) throw new AssertionError(label);
		b.performClick();
		settle();
	}

	private static View find(View v, String label) {
		// contentEquals compares with the CharSequence directly, so styled text matches as well.
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null) return f;
		}
		return null;
	}

	static String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	/** The texts of a row as its adapter draws it. */
	static String row(Adapter a, int position) {
		// Passes no convertView and no parent, so the adapter builds a fresh row on every call.
		return texts(a.getView(position, null, null));
	}

	static String texts(View v) {
		// Each TextView adds its text plus a trailing space, for example "50 Free " then "33.52 ",
		// which is why callers use contains or trim.
		if (!(v instanceof ViewGroup)) return v instanceof TextView ? ((TextView) v).getText() + " " : "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static ListView list(int id) {
		return (ListView) top().findViewById(id);
	}

	/** Taps a meet of the PastMeets tab, found by name. */
	static void openMeet(String name) {
		ExpandableListView list = (ExpandableListView) top().findViewById(R.id.past_meets_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((MeetInfo) a.getChild(g, c)).name.equals(name)) {
					// The group must be expanded before the child has a flat position; the packed
					// position turns group and child into the row the list is clicked at.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					settle();
					return;
				}
		// No meet with that name fails the test at once.
		throw new AssertionError(name);
	}

	static File meetFile(int id) {
		// Each downloaded meet is kept as meet-<id>.db in the app's database folder.
		return RuntimeEnvironment.getApplication().getDatabasePath("meet-" + id + ".db");
	}

	@Test
	public void meetsAttendedByYearNewestFirst() {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.PastMeets);
		assertTrue(top() instanceof PastMeetsActivity);
		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		List<Store.Row> meets = server.store.all("pastmeet");
		// Newest first; the dates are ISO strings, so comparing the strings orders them like the
		// dates.
		meets.sort((a, b) -> b.get("date").compareTo(a.get("date")));
		int year = 0;
		for (Store.Row m : meets) {
			int y = LocalDate.parse(m.get("date")).getYear();
			// A year header is expected before the first meet of each new year; year starts at 0,
			// so the first meet always adds one.
			if (y != year) expected.add(String.valueOf(year = y));
			expected.add(m.get("name"));
		}
		ExpandableListView list = (ExpandableListView) top().findViewById(R.id.past_meets_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Group rows are flattened and trimmed, while a child row's first view holds the
			// meet's name.
			shown.add(texts(a.getGroupView(g, true, null, list)).trim());
			for (int c = 0; c < a.getChildrenCount(g); c++)
				shown.add(((TextView) ((ViewGroup) a.getChildView(g, c, false, null, list)).getChildAt(0)).getText().toString());
		}
		assertEquals(expected, shown);
		assertTrue(expected.size() >= meets.size() + 2); // two years at least
	}

	@Test
	public void meetResultsAreDownloadedOnceWhileCurrentAndStepToTheNextMeet() throws Exception {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.PastMeets);
		openMeet("Summer Champs");
		assertEquals("Summer Champs", text(R.id.meet_name));
		File db = meetFile(401);
		assertTrue(db.exists());
		// The file's modification time tells a reuse apart from a fresh download.
		long downloaded = db.lastModified();
		// the parent's kids' events: Sam's 50 free and 100 back, Alex's 100 free; all the first event's results
		assertEquals(mm.getString(R.string.my_kids), text(R.id.groupButton));
		assertEquals(3, list(R.id.meet_result_top_list).getCount());
		assertTrue(row(list(R.id.meet_result_top_list).getAdapter(), 0), row(list(R.id.meet_result_top_list).getAdapter(), 0).contains("50 Free"));
		ListView results = list(R.id.meet_result_bot_list);
		assertEquals(3, results.getCount());
		assertTrue(row(results.getAdapter(), 0).contains("Lane, Ava"));
		assertTrue(row(results.getAdapter(), 0).contains("33.52"));

		mm.findViewById(R.id.b_button).performClick();
		openMeet("Summer Champs"); // current: the server answers 801 and the file stays
		assertEquals(downloaded, db.lastModified());
		// Changing an event on the server makes the stored copy out of date, so the next open
		// downloads it again.
		server.store.set("pevent", 4011, "ageLow", "10");
		mm.findViewById(R.id.b_button).performClick();
		openMeet("Summer Champs");
		assertNotEquals(downloaded, db.lastModified());
		assertTrue(row(list(R.id.meet_result_top_list).getAdapter(), 0).contains("10-12")); // the new copy is shown

		tap(">");
		assertEquals("Spring Splash", text(R.id.meet_name));
		assertTrue(meetFile(402).exists());
		tap("<");
		// Eight days back, past the one-week limit.
		long weekAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
		File stray = meetFile(999);
		// Ages a stray meet file and the stored Spring Splash file together; the && chain fails
		// the assert if any step fails.
		assertTrue(stray.createNewFile() && stray.setLastModified(weekAgo) && meetFile(402).setLastModified(weekAgo));
		tap(">"); // meet files older than a week are removed, this one's fetched anew
		assertFalse(stray.exists());
		assertTrue(meetFile(402).lastModified() > weekAgo);
		assertEquals(1, list(R.id.meet_result_top_list).getCount());
	}

	@Test
	public void groupsTypesFiltersSearchAndSort() {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.PastMeets);
		openMeet("Summer Champs");
		ListView top = list(R.id.meet_result_top_list), results = list(R.id.meet_result_bot_list);
		// The group button cycles from the parent's kids to the team, then to everyone and back,
		// as the clicks below show.
		click(R.id.groupButton); // the team's events; the results of its swimmers
		assertEquals(mm.getString(R.string.my_team), text(R.id.groupButton));
		assertEquals(4, top.getCount());
		assertTrue(row(top.getAdapter(), 0).contains("9-10"));
		assertEquals(1, results.getCount());
		click(R.id.groupButton); // everyone's results
		assertEquals(mm.getString(R.string.all), text(R.id.groupButton));
		// Picks the second event so that its results fill the lower list.
		top.performItemClick(null, 1, 0);
		settle();
		assertEquals(3, results.getCount());
		assertTrue(row(results.getAdapter(), 0).contains("Lane, Ava"));
		results = list(R.id.meet_result_bot_list);
		// The sort button sits in the results list's header and is found through that header.
		top().findViewById(R.id.meet_result_bot_list_hdr).findViewById(R.id.btn_sort_swtime).performClick();
		assertTrue(row(results.getAdapter(), 0), row(results.getAdapter(), 0).contains("Chen, Taylor"));

		tap(mm.getString(R.string.gender));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // All, Mixed, Male, Female
		assertEquals(1, top.getCount());
		assertTrue(row(top.getAdapter(), 0).contains("13-14"));

		// Switches the upper list from events to swimmers.
		click(R.id.typeButton);
		assertEquals(mm.getString(R.string.swimmers), text(R.id.typeButton));
		assertEquals(6, top.getCount());
		tap(mm.getString(R.string.Search));
		Dialog search = ShadowDialog.getLatestDialog();
		((TextView) search.findViewById(R.id.textentry)).setText("lee");
		search.findViewById(R.id.okbutton).performClick();
		// Searching "lee" leaves two swimmers.
		assertEquals(2, top.getCount());
		assertTrue(row(top.getAdapter(), 0).contains("Lee, Alex"));
		tap(mm.getString(R.string.Search)); // a comma and a space between the words
		search = ShadowDialog.getLatestDialog();
		((TextView) search.findViewById(R.id.textentry)).setText("ava, lane");
		search.findViewById(R.id.okbutton).performClick();
		assertEquals(1, top.getCount());
		assertTrue(row(top.getAdapter(), 0).contains("Lane, Ava"));
		click(R.id.groupButton); // back to the parent's kids
		assertEquals(mm.getString(R.string.my_kids), text(R.id.groupButton));
	}

	@Test
	public void swimmerHistoryWithTheStandardsChartAndTheMeetOfAResult() throws Exception {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.PastMeets);
		// as SwimmerDetailActivity's best times start it: the swimmer's swims (getUriForSwimmerTimes), the chart shown
		POM pom = POMFactory.getFactory().getPOM();
		Member sam = new Member();
		assertTrue(pom.findAny(sam, ManagedRemoteObject.DBID, 2001));
		// Builds the swimmer-times URL the app would use and reads it from the test server
		// directly, to get the swims the history screen is given.
		String url = ConnectionProfile.profileFactory.make().getUriForSwimmerTimes(4242, "LEESAM01");
		JSONArray json = new JSONObject(new String(new URL(url).openStream().readAllBytes(), "UTF-8")).getJSONArray("splashes");
		Splash[] swims = { new Splash(json.getJSONObject(0)), new Splash(json.getJSONObject(1)) }; // 50 free, 100 back
		// Starts the history screen as a nested activity over the current one, with the two swims
		// as its iterator.
		top().startNestedActivity(new PastMeetHistoryActivity(pom, top().getActivity(), MainMenu.getRootViewGroup(),
				new StaticSetIterator<Splash>(swims), sam, true));
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the chart slides in

		assertEquals("50 Free", text(R.id.distandstroke));
		// The header reads the back arrow, then the swimmer's name.
		assertTrue(texts(top().getView()).startsWith("< Sam Lee"));
		ListView list = list(R.id.list); // oldest first, each with its meet's name (getUriForSwimmerMeets)
		assertEquals(2, list.getCount());
		assertTrue(row(list.getAdapter(), 0), row(list.getAdapter(), 0).startsWith("Spring Splash"));
		assertTrue(row(list.getAdapter(), 1).contains("33.90"));
		TimeStandardBarChartView chart = (TimeStandardBarChartView) top().findViewById(R.id.bar_chart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(2, chart.getModel().getSize()); // the visible standards' 11-12 cuts: B, then AG
		// Times are in hundredths of a second: the target 3390 is the 33.90 best shown in the
		// list.
		assertEquals(3450, chart.getModel().getDuration(1));
		assertEquals(3390, chart.getTargetTime()); // the best time
		chart.getSelectListener().selectTimeStandards(); // the chart's title: the standards picker
		settle();
		TimeStandardsTest.picker("Motivational B");
		mm.findViewById(R.id.extra_nav_button).performClick(); // Save: the chart shows the new set
		settle();
		// Only the chosen standard is charted now.
		assertEquals(1, chart.getModel().getSize());

		// The > button steps to the next event; the same list and chart views are reused and show
		// its single swim.
		tap(">");
		assertEquals("100 Back", text(R.id.distandstroke));
		assertEquals(1, list.getCount());
		assertEquals(8200, chart.getModel().getDuration(0));
		tap("<");
		// Tapping a swim opens the meet where it was swum.
		list.performItemClick(null, 0, 0);
		settle();
		assertEquals("Spring Splash", text(R.id.meet_name));
	}
}
