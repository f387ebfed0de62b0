/*
 * Robolectric tests that drive the Jobs tab through its screens and check the results in the local
 * POM database and in the test server's store. Each test logs in through startMainMenu and waits
 * for the first sync before it opens the tab, because the event and job lists are filled from
 * synced data. The helpers find list rows through the adapter by time period dbid and slot number.
 * They answer the newest alert dialog by its buttons, and they match the user's local signups
 * against the server rows after a sync started from the Sync tab. Edits that the screens save
 * locally reach the server only at the next awaitSync.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.account.AccountPickerActivity;
import com.elrafen.ondeck.activities.jobs.JobEditorActivity;
import com.elrafen.ondeck.activities.jobs.JobListActivity;
import com.elrafen.ondeck.activities.jobs.JobListCell;
import com.elrafen.ondeck.activities.jobs.JobListSection;
import com.elrafen.ondeck.activities.jobs.JobTimePeriodEditorActivity;
import com.elrafen.ondeck.activities.jobs.OccasionListActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobSlot;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import teamserver.Store;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppHost {

	/**
	 * The POM is fetched from the factory on each call, so every read goes against whatever
	 * database the app currently uses.
	 */
	private static POM pom() {
		return POMFactory.getFactory().getPOM();
	}

	/** Opens a tab from the drawer's icons and waits for its first screen. */
	static void openTab(MainMenu mm, TabDescriptor d) {
		tapTab(mm, d);
		// The class must match exactly, so a subclass of the tab's activity would never end the
		// wait.
		idleUntil(() -> MainMenu.getTopActivity() != null && MainMenu.getTopActivity().getClass() == d.getActivityClass());
	}

	/** Logs in, syncs, opens the Jobs tab and the team's first event. */
	private static JobListActivity openJobs(String user, String password) {
		MainMenu mm = startMainMenu(user(user, password));
		// The sync has to finish first; without it the event list has no rows and openFirstEvent
		// has nothing to click.
		awaitSync();
		openTab(mm, TabDescriptor.Jobs);
		return openFirstEvent();
	}

	private static JobListActivity openFirstEvent() {
		ListView occasions = (ListView) MainMenu.getTopActivity().findViewById(R.id.occasion_list);
		// A null view is enough for performItemClick; position 0 is the first event the list
		// shows, and hidden events are not in the list.
		occasions.performItemClick(null, 0, occasions.getAdapter().getItemId(0));
		idleUntil(() -> MainMenu.getTopActivity() instanceof JobListActivity);
		// The list screen is already on top, but its rows are filled afterwards, so settle runs
		// before any reads.
		settle();
		return (JobListActivity) MainMenu.getTopActivity();
	}

	private static ListAdapter rows(JobListActivity a) {
		return ((ListView) a.findViewById(R.id.list)).getAdapter();
	}

	/** The cell of a slot (time period dbid, slot number) as the list shows it. */
	private static JobListCell cell(JobListActivity a, int timePeriod, int slot) {
		ListAdapter rows = rows(a);
		// Rows mix JobListSection headers and JobSlot rows, so only a slot matching both the slot
		// number and its time period's dbid is taken. The result is null when the current filter
		// hides that slot.
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			if (item instanceof JobSlot && ((JobSlot) item).getJobSlot() == slot
					&& ((JobSlot) item).getTimePeriod(pom()).dbid.get() == timePeriod)
				return (JobListCell) rows.getView(i, null, (ViewGroup) a.findViewById(R.id.list));
		}
		return null;
	}

	/** The list's rows in order: a section as its job name, a slot as its volunteer's name. */
	private static List<String> shown(JobListActivity a) {
		List<String> rv = new ArrayList<>();
		ListAdapter rows = rows(a);
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			// Every row that is not a section is cast to JobSlot; an unfilled slot reads as
			// "Empty" in these tests.
			rv.add(item instanceof JobListSection ? ((JobListSection) item).getJobName() : ((JobSlot) item).getVolunteerName(pom()));
		}
		return rv;
	}

	private static void click(JobListActivity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	/** The last question or message dialog shown (progress dialogs skipped). */
	static AlertDialog lastAlert() {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// The scan runs from the newest dialog back. ProgressDialog extends AlertDialog and must
		// be skipped, or a sync spinner would be returned instead of the message.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	static String lastMessage() {
		return shadowOf(lastAlert()).getMessage().toString();
	}

	/** Answers the last dialog with one of its buttons (DialogInterface.BUTTON_POSITIVE, ...). */
	static void answer(int button) {
		answer(lastAlert(), button);
	}

	static void answer(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idleUntil(() -> true);
	}

	/** Syncs from the Sync tab's button, as the user does. */
	private static void syncNow() {
		openTab(MainMenu.getMainMenu(), TabDescriptor.Sync);
		MainMenu.getCurrentOnDeckTabActivity().findViewById(R.id.syncButton).performClick();
		awaitSync();
	}

	private static List<JobSignup> usersSignups() {
		JobSignup s = new JobSignup(null, false);
		// The blank JobSignup acts only as a template for the criteria, which keep the rows whose
		// volunteer equals the active user's account id.
		return pom().getAll(s, new MatchCriteria[] { s.volunteer.equalCriteria(MainMenu.getActiveUser().getAccount(pom()).id.get()) }, null);
	}

	private List<Store.Row> serverSignups(int account) {
		List<Store.Row> rv = new ArrayList<>();
		// The server's signups are filtered on the client side by account, so rows for every event
		// are included.
		for (Store.Row r : server.store.all("jobsignup"))
			if (r.getInt("accountid", 0) == account)
				rv.add(r);
		return rv;
	}

	@Test
	public void parentSeesVisibleEventsWithTheirCountsAndOpensOne() {
		MainMenu mm = startMainMenu();
		awaitSync();
		openTab(mm, TabDescriptor.Jobs);
		OccasionListActivity occasions = (OccasionListActivity) MainMenu.getTopActivity();
		ListView list = (ListView) occasions.findViewById(R.id.occasion_list);
		assertEquals(2, pom().getEntityCount(DB.occasion));
		// Two events are stored locally but the list shows one.
		assertEquals(1, list.getCount()); // the hidden event is left out
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Fall Invitational volunteers", ((TextView) row.findViewById(R.id.occasion_selection_row_head)).getText().toString());
		// The figures are worked out from the list checked below: 4 + 4 + 2 slots make 10, one of
		// them is filled (Jordan's), and 1 of 10 gives 10%.
		assertEquals("10", ((TextView) row.findViewById(R.id.occasion_selection_avail_slots_count)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.occasion_selection_avail_slots_filled)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.occasion_selection_signed_up_count)).getText().toString());
		assertEquals("10%", ((TextView) row.findViewById(R.id.occasion_selection_percent)).getText().toString());

		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		idleUntil(() -> MainMenu.getTopActivity() instanceof JobListActivity);
		settle();
		JobListActivity jobs = (JobListActivity) MainMenu.getTopActivity();
		assertEquals("Fall Invitational volunteers", ((TextView) jobs.findViewById(R.id.job_list_title)).getText().toString());
		assertEquals(List.of("Timer", "Diaz, Jordan", "Empty", "Empty", "Empty", "Timer", "Empty", "Empty", "Empty", "Empty",
				"Concessions", "Empty", "Empty"), shown(jobs));
	}

	@Test
	public void volunteerSignsUpInTheTickedSlotsAndTheSyncGivesThemIds() {
		JobListActivity jobs = openJobs("pat", "swim4fun");
		cell(jobs, 621, 2).getMessageCheckbox().performClick();
		cell(jobs, 623, 1).getMessageCheckbox().performClick();
		// After Volunteer the filter switches to the user's own jobs, which is why only Pat's two
		// rows remain, one under each job.
		click(jobs, R.id.volunteer);

		List<JobSignup> mine = usersSignups();
		assertEquals(2, mine.size());
		assertTrue(mine.get(0).dbid.get() < 0); // new: numbered by the server at the sync
		assertEquals(mm().getString(R.string.my_jobs), ((TextView) jobs.findViewById(R.id.filtering)).getText().toString());
		assertEquals(List.of("Timer", "Lee, Pat", "Concessions", "Lee, Pat"), shown(jobs));

		syncNow();
		List<Store.Row> onServer = serverSignups(1001);
		assertEquals(2, onServer.size());
		// The server stores the signup date as "yyyy-MM-dd" followed by a space and a time.
		assertTrue(onServer.get(0).get("signupDate").matches("\\d{4}-\\d\\d-\\d\\d .*"));
		for (JobSignup j : usersSignups())
			assertEquals("1001", server.store.find("jobsignup", (int) j.dbid.get()).get("accountID"));
	}

	@Test
	public void volunteerIsRefusedPastTheSignupLimitAndAfterTheDeadline() {
		// The limit is set on the server before login so that it reaches the app with the first
		// sync.
		server.store.set("occasion", 601, "signupLimit", "2");
		JobListActivity jobs = openJobs("pat", "swim4fun");
		cell(jobs, 621, 2).getMessageCheckbox().performClick();
		click(jobs, R.id.volunteer);
		for (int i = 0; i < 3; i++) // Mine, then Filled, Empty, All
			click(jobs, R.id.filtering);
		// the user's own signup ticked again is not a new one: the second new one passes the limit of 2
		cell(jobs, 621, 2).getMessageCheckbox().performClick();
		cell(jobs, 621, 3).getMessageCheckbox().performClick();
		cell(jobs, 623, 1).getMessageCheckbox().performClick();
		click(jobs, R.id.volunteer);
		// Pat already holds 621/2. Adding 621/3 makes 2, which is allowed; adding 623/1 would make
		// 3 against a limit of 2, so the whole request is refused with this message.
		assertEquals(String.format(mm().getString(R.string.too_many_signups), 2), lastMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Timer", "Diaz, Jordan", "Lee, Pat", "Lee, Pat", "Empty", "Timer", "Empty", "Empty", "Empty", "Empty",
				"Concessions", "Empty", "Empty"), shown(jobs));

		Occasion o = new Occasion();
		pom().findAny(o, Occasion.DBID, 601);
		// The deadline is set one hour in the past and saved only locally; reopening the event
		// afterwards is what makes the app check it.
		o.deadline.set(new Date(System.currentTimeMillis() - 3600 * 1000));
		pom().save(o);
		// Going back to the event list and opening the event again shows the past-deadline alert
		// as soon as the list opens.
		mm().backButtonPressed(false);
		JobListActivity again = openFirstEvent();
		assertEquals(mm().getString(R.string.past_deadline), lastMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		cell(again, 623, 1).getMessageCheckbox().performClick();
		click(again, R.id.volunteer);
		// Even after the alert is dismissed, Volunteer is still refused.
		assertEquals(mm().getString(R.string.past_deadline), lastMessage());
		assertEquals(3, pom().getEntityCount(DB.jobsignup)); // Jordan's and the two of Pat
	}

	@Test
	public void removeSignupDeletesTheUsersTickedSignupsAtTheNextSync() {
		JobListActivity jobs = openJobs("jordan", "lane4");
		cell(jobs, 621, 1).getMessageCheckbox().performClick();
		// Jordan's only signup, 621 slot 1, becomes Empty at once, but the server row 631 is
		// removed only by the sync below.
		click(jobs, R.id.clear);
		assertEquals(List.of("Timer", "Empty", "Empty", "Empty", "Empty"), shown(jobs).subList(0, 5));
		syncNow();
		assertNull(server.store.find("jobsignup", 631));
		assertEquals(0, pom().getEntityCount(DB.jobsignup));
	}

	@Test
	public void filterCyclesAllMineFilledEmptyAndSortTogglesDateAndName() {
		JobListActivity jobs = openJobs("pat", "swim4fun");
		TextView filter = (TextView) jobs.findViewById(R.id.filtering);
		TextView sort = (TextView) jobs.findViewById(R.id.job_list_sort_button);
		assertEquals(mm().getString(R.string.all), filter.getText().toString());
		click(jobs, R.id.filtering);
		assertEquals(mm().getString(R.string.my_jobs), filter.getText().toString());
		// Pat has no signups here, so the Mine filter shows no rows at all, not even section
		// headers.
		assertEquals(List.of(), shown(jobs));
		click(jobs, R.id.filtering);
		assertEquals(mm().getString(R.string.filled), filter.getText().toString());
		// Filled keeps only the filled slots and their sections; Empty keeps every job section
		// that still has an open slot.
		assertEquals(List.of("Timer", "Diaz, Jordan"), shown(jobs));
		click(jobs, R.id.filtering);
		assertEquals(mm().getString(R.string.empty), filter.getText().toString());
		assertEquals(List.of("Timer", "Empty", "Empty", "Empty", "Timer", "Empty", "Empty", "Empty", "Empty", "Concessions", "Empty", "Empty"),
				shown(jobs));
		click(jobs, R.id.filtering);
		assertEquals(mm().getString(R.string.all), filter.getText().toString());

		assertEquals(mm().getString(R.string.by_date), sort.getText().toString());
		click(jobs, R.id.job_list_sort_button);
		assertEquals(mm().getString(R.string.by_name), sort.getText().toString());
		// By name, "Concessions" comes before "Timer"; toggling again restores date order, where
		// Timer is first.
		assertEquals(List.of("Concessions", "Empty", "Empty", "Timer", "Diaz, Jordan"), shown(jobs).subList(0, 5));
		click(jobs, R.id.job_list_sort_button);
		assertEquals("Timer", shown(jobs).get(0));
	}

	/** The section header of a time period as the list shows it. */
	private static View header(JobListActivity a, int timePeriod) {
		// This works like cell but matches section headers by their time period's dbid, returning
		// a fresh header view to click.
		ListAdapter rows = rows(a);
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof JobListSection && ((JobListSection) rows.getItem(i)).getTimePeriod().dbid.get() == timePeriod)
				return rows.getView(i, null, (ViewGroup) a.findViewById(R.id.list));
		return null;
	}

	/** Starts a screen by a tap and waits until it is on top. */
	private static <T> T tapTo(View v, Class<T> screen) {
		v.performClick();
		// The wait holds until the top activity is an instance of the requested class, so the cast
		// below cannot fail.
		idleUntil(() -> screen.isInstance(MainMenu.getTopActivity()));
		return screen.cast(MainMenu.getTopActivity());
	}

	/** Taps one of MainMenu's buttons: back (R.id.b_button) or the screen's own (R.id.extra_nav_button). */
	static void navButton(int id) {
		mm().findViewById(id).performClick();
		idleUntil(() -> true);
	}

	@Test
	public void editorsChangeAJobsNameAndATimePeriodsTimesSlotsAndPoints() {
		// Pat gets a second signup in 621 on the server, so the period has 2 volunteers before the
		// editor opens.
		server.store.add("jobsignup", server.store.find("jobtimeperiod", 621), "accountid", "1001", "slot", "2");
		JobListActivity jobs = openJobs("morgan", "admin90");
		JobEditorActivity editor = tapTo(header(jobs, 621).findViewById(R.id.job_title), JobEditorActivity.class);
		((TextView) editor.findViewById(R.id.job_name)).setText("Timers");
		ListView periods = (ListView) editor.findViewById(R.id.list);
		assertEquals(2, periods.getCount());
		periods.performItemClick(null, 0, periods.getAdapter().getItemId(0));
		idleUntil(() -> MainMenu.getTopActivity() instanceof JobTimePeriodEditorActivity);
		JobTimePeriodEditorActivity period = (JobTimePeriodEditorActivity) MainMenu.getTopActivity();

		Calendar day = Calendar.getInstance();
		// Four days from today, so the new start lies ahead of the current date.
		day.add(Calendar.DAY_OF_YEAR, 4);
		period.findViewById(R.id.job_time_period_editor_start_button_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		answer(date, DialogInterface.BUTTON_POSITIVE);
		period.findViewById(R.id.job_time_period_editor_start_button_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(6, 30);
		answer(time, DialogInterface.BUTTON_POSITIVE);
		// No end date is picked; the test expects the end to fall one day after the new start day
		// at 09:00.
		period.findViewById(R.id.job_time_period_editor_end_button_time).performClick();
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 0);
		answer(time, DialogInterface.BUTTON_POSITIVE);
		((TextView) period.findViewById(R.id.job_time_period_editor_slots_field)).setText("1");
		((TextView) period.findViewById(R.id.job_time_period_editor_points_field)).setText("."); // typed so far: not yet a number
		((TextView) period.findViewById(R.id.job_time_period_editor_points_field)).setText("3");
		navButton(R.id.extra_nav_button);
		// With 2 volunteers and 1 slot the save is refused; the message is formatted with the
		// count 2 and the slots 1.
		assertEquals(String.format(mm().getString(R.string.too_many_vol), 2, 1), lastMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		JobTimePeriod saved = new JobTimePeriod(null, false);
		pom().findAny(saved, JobTimePeriod.DBID, 621);
		// The refused edit leaves the stored period at its 4 slots.
		assertEquals(4, saved.slots.get());
		((TextView) period.findViewById(R.id.job_time_period_editor_slots_field)).setText("3");
		// Order matters: save the period, go back, save the job, go back, then save the list. Only
		// that last save starts a sync.
		navButton(R.id.extra_nav_button);
		navButton(R.id.b_button);
		navButton(R.id.extra_nav_button); // the job editor's save
		navButton(R.id.b_button);
		settle();
		navButton(R.id.extra_nav_button); // the job list's save: a sync
		awaitSync();

		Store.Row tp = server.store.find("jobtimeperiod", 621);
		assertEquals("3", tp.get("slots"));
		// Points are compared as a number, since the server text could be "3" or "3.0".
		assertEquals(3.0, Double.parseDouble(tp.get("points")), 0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd ");
		assertEquals(f.format(day.getTime()) + "06:30:00", tp.get("startTime"));
		day.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(f.format(day.getTime()) + "09:00:00", tp.get("endTime"));
		assertEquals("Timers", tp.parent.texts.get("jobname"));
	}

	@Test
	public void addingAJobLeavesTheEventsStartTimeAsItIs() {
		JobListActivity jobs = openJobs("morgan", "admin90");
		// The private occasion field is read by reflection, and its start date is copied so that a
		// change made in place to the same Date would be detected.
		Occasion event = ReflectionHelpers.getField(jobs, "occasion");
		Date start = new Date(event.startDate.get().getTime());
		tapTo(jobs.findViewById(R.id.job_list_add_job_button), JobEditorActivity.class);
		assertEquals(start, event.startDate.get());
	}

	/** Picks an account (by dbid) in the account picker. */
	private static void pickAccount(int dbid) {
		idleUntil(() -> MainMenu.getTopActivity() instanceof AccountPickerActivity);
		ListView accounts = (ListView) MainMenu.getTopActivity().findViewById(R.id.account_list_rows);
		Account a = new Account();
		pom().findAny(a, Account.DBID, dbid);
		// The scan starts at the last row and walks up until a row's id equals the account's id,
		// so the account must be in the picker's list.
		int pos = accounts.getCount() - 1;
		while (accounts.getAdapter().getItemId(pos) != a.id.get())
			pos--;
		accounts.performItemClick(null, pos, a.id.get());
		idleUntil(() -> MainMenu.getTopActivity() instanceof JobListActivity);
		settle();
	}

	@Test
	public void webmasterAssignsVolunteersAndGivesCredit() {
		JobListActivity jobs = openJobs("morgan", "admin90");
		// Tapping the name of a filled slot opens the account picker, and the pick reassigns that
		// signup.
		cell(jobs, 621, 1).getNameLabelButton().performClick(); // Jordan's signup goes to Morgan
		pickAccount(1003);
		// An editor's filter has no Mine step: from All, two taps reach Empty and a third goes
		// back to All.
		for (int i = 0; i < 2; i++) // an editor's filter: Filled, then Empty
			click(jobs, R.id.filtering);
		assertEquals(mm().getString(R.string.empty), ((TextView) jobs.findViewById(R.id.filtering)).getText().toString());
		// Under Empty, 621 slot 2 is the first open slot of that period.
		cell(jobs, 621, 2).getNameLabelButton().performClick(); // the first empty slot shown goes to Pat
		pickAccount(1001);
		click(jobs, R.id.filtering); // All
		// The in/out button marks Morgan's signup as done, which the server stores as completed
		// "1".
		cell(jobs, 621, 1).getInOutButton().performClick();
		assertEquals(List.of("Timer", "Chen, Morgan", "Lee, Pat", "Empty", "Empty", "Timer", "Empty"), shown(jobs).subList(0, 7));
		navButton(R.id.extra_nav_button); // save: a sync
		awaitSync();

		assertEquals("1003", server.store.find("jobsignup", 631).get("accountID"));
		assertEquals("1", server.store.find("jobsignup", 631).get("completed"));
		List<Store.Row> pats = serverSignups(1001);
		assertEquals(1, pats.size());
		// Pat's one new server row hangs under time period 621 in slot 2, matching the slot picked
		// under the Empty filter.
		assertEquals(621, pats.get(0).parent.dbid);
		assertEquals("2", pats.get(0).get("slot"));
	}

	private static MainMenu mm() {
		return MainMenu.getMainMenu();
	}
}
