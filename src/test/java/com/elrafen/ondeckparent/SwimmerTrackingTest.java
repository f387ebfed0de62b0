/*
 * Checks the attendance tracking tab: pick a family swimmer, read the per-day attendance rows,
 * open a day's workouts, page to the other swimmer, then narrow the date range. The statistics
 * list is refreshed in the same view, so the days list is re-read after each paging or date
 * change.
 */
package com.elrafen.ondeckparent;

import static com.elrafen.ondeckparent.MyAccountTest.awaitTop;
import static com.elrafen.ondeckparent.MyAccountTest.openTab;
import static com.elrafen.ondeckparent.MyAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elrafen.ondeck.activities.attendance.MultipleWorkoutDetailActivity;
import com.elrafen.ondeck.activities.attendance.SwimmerTrackingActivity;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SwimmerTrackingTest extends AppHost {

	@Test
	public void attendanceOfTheFamilysSwimmersInADateRange() {
		MemberPickerActivity picker = openTab(TabDescriptor.AttendanceTracking, MemberPickerActivity.class);
		ListView swimmers = picker.getView().findViewById(R.id.swimmer_list_rows);
		idleUntil(() -> swimmers.getAdapter() != null);
		// Row 0 is the letter heading, so the swimmers start at position 1.
		assertEquals(3, swimmers.getAdapter().getCount()); // the letter L, Alex and Sam Lee
		// Passes the adapter's real item id, because the picker may choose the swimmer by id and
		// not only by position.
		swimmers.performItemClick(null, 1, swimmers.getAdapter().getItemId(1));
		SwimmerTrackingActivity t = awaitTop(SwimmerTrackingActivity.class);
		View v = t.getView();
		assertEquals("Alex Lee", text(v, R.id.attendance_stats_for_swimmer_name));
		ListView days = v.findViewById(R.id.attendance_stats_for_swimmer_rows);
		assertEquals(2, days.getCount()); // yesterday's two workouts in one row, and the totals
		AttendanceStatistic yesterday = (AttendanceStatistic) days.getItemAtPosition(0);
		// A delta of 0 demands exact values: 1.5 attended out of 2 expected.
		assertEquals(2.0, yesterday.expectedAttendance, 0);
		assertEquals(1.5, yesterday.actualAttendance, 0);

		days.performItemClick(null, 0, 0);
		MultipleWorkoutDetailActivity workouts = awaitTop(MultipleWorkoutDetailActivity.class);
		assertEquals(3, ((ListView) workouts.getView().findViewById(R.id.list)).getCount()); // two workouts and the totals
		// The argument false is passed as is; the test only needs the tracking screen back on top.
		MainMenu.getMainMenu().backButtonPressed(false);
		awaitTop(SwimmerTrackingActivity.class);

		v.findViewById(R.id.attendance_stats_for_swimmer_button_forward).performClick();
		assertEquals("Sam Lee", text(v, R.id.attendance_stats_for_swimmer_name));
		assertEquals(2, days.getCount());
		v.findViewById(R.id.attendance_stats_for_swimmer_start_date).performClick();
		DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		// Calendar months are zero-based like DatePickerDialog's, so the values pass straight
		// through.
		start.updateDate(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DAY_OF_MONTH));
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling applies the new start date and reloads the rows before the assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AndroidStringUtils.formattedMedDate(twoDaysAgo.getTime()), text(v, R.id.attendance_stats_for_swimmer_start_date));
		assertEquals(1, days.getCount()); // the totals alone: Sam's practice was three days ago
	}
}
