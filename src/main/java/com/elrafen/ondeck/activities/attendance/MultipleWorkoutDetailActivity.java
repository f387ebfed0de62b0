/*
 * Shows one member's attendance statistics for a single day: one list row per statistic for that
 * date, with a footer row holding the day's totals. populateView finds the list and attaches the
 * footer. Each time the activity comes to top, onActivityCameToTop reloads the rows, rebuilds the
 * summary, installs a new adapter and sets the date header, so the list is current after returning
 * from an edit. When editing is allowed, tapping a row looks up that row's workout by ID and opens
 * an attendance editor nested on top.
 */
package com.elrafen.ondeck.activities.attendance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.MemberUtil;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class MultipleWorkoutDetailActivity extends NestedActivity {

	ArrayList<AttendanceStatistic> rows;
	AttendanceStatistic summaryRow;
	ListView list;
	ArrayAdapter<AttendanceStatistic> adapter;
	private double sumExpected;
	private double sumActual;
	private Distance sumDist;
	View summaryView;
	/**
	 * ViewFormatParser caches, one for the list rows and one for the footer, so each layout keeps
	 * its own parse results.
	 */
	private final ViewFormatParser.RowCache viewParsercache=new ViewFormatParser.RowCache();
	private final ViewFormatParser.RowCache summaryParsercache=new ViewFormatParser.RowCache();
	private boolean canEditWorkouts=false;
	
	final Date workoutDate;
	
	/**
	 * This constructor leaves canEditWorkouts false, so no click listener is installed and rows
	 * cannot be opened for editing.
	 */
	public MultipleWorkoutDetailActivity(POM pom, OnDeckTabActivity activity, ViewGroup parent, Member member, Date date) {
		super(activity, R.layout.multiple_workout_detail, parent);
		this.pom=pom;
		this.workoutDate=date;
		this.member=member;
	}

	public MultipleWorkoutDetailActivity(POM pom, OnDeckTabActivity activity, ViewGroup parent, Member member, Date date, boolean canEdit) {
		super(activity, R.layout.multiple_workout_detail, parent);
		this.pom=pom;
		this.workoutDate=date;
		this.member=member;
		this.canEditWorkouts=canEdit;
	}
	
	private final Member member;
	private POM pom;

	@Override
	public void populateView(View v) {
		list=(ListView) findViewById(R.id.list);
		// The footer is added here, before buildAdapter sets any adapter, and it stays attached
		// across every later reload.
		summaryView=MainMenu.getMainMenu().inflate(R.layout.attendance_stats_for_swimmer_summary_row);
		list.addFooterView(summaryView);
	}
	
	@Override
	public void onActivityCameToTop() {
		rows = MemberUtil.getStatisticsForMemberOnDate(pom, member, workoutDate);
		// buildSummaryRow must run before buildAdapter, because buildAdapter fills the footer from
		// summaryRow.
		buildSummaryRow();
		buildAdapter();
		updateHeader();
		if(canEditWorkouts) list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				AttendanceStatistic stat = (AttendanceStatistic)parent.getAdapter().getItem(position);
				// A tap on the footer yields a null item, because the footer was added without
				// data, so it is ignored here.
				if(stat==null) return;
				Workout w = new Workout();
				// findAny fills w from the stored workout whose ID matches. If no workout matches,
				// no editor is opened.
				if(pom.findAny(w, Workout.ID, stat.workoutID)){
					EditAttendanceActivity editActivity = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), w);
					startNestedActivity(editActivity);
				}
			}
		});
	}

	private void updateHeader() {
		TextView t=(TextView) findViewById(R.id.date_location);
		t.setText(MessageFormat.format("{0, date, MMM d, yyyy}", workoutDate));
	}

	void buildAdapter() {
		adapter=new ArrayAdapter<AttendanceStatistic>(getActivity(), R.layout.multiple_workout_detail_row, R.id.time, rows){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates the row layout (or reuses convertView) and puts the
				// item's string into the time view. parseAndFillTextViews then fills the row's
				// text views from the statistic's fields, which requires the row layout's root to
				// be a ViewGroup.
				ViewGroup v=(ViewGroup) super.getView(position, convertView, parent);
				
				AttendanceStatistic stat=rows.get(position);
				ViewFormatParser.parseAndFillTextViews(v, stat, viewParsercache);
				return v;
			}
		};
		ViewFormatParser.parseAndFillTextViews((ViewGroup) summaryView, summaryRow, summaryParsercache);
		list.setAdapter(adapter);		
	}

	void buildSummaryRow() {
		// Passing workoutDate as both start and end limits the statistics to that one day. Totals
		// start at zero in the first statistic's distance units. If no statistics come back,
		// summaryRow stays a blank statistic and the current adapter is cleared until buildAdapter
		// sets a new one.
		ArrayList<AttendanceStatistic> stats = MemberUtil.getAttendanceStatsForDateRange(member, pom, workoutDate, workoutDate);
		summaryRow = new AttendanceStatistic();
		if (stats != null && stats.size() != 0) {
			sumDist = new Distance(0.0, stats.get(0).actualDistance.getUnits());
			sumExpected = 0;
			sumActual = 0;
			for (AttendanceStatistic stat : stats) {
				sumDist.incrementBy(stat.actualDistance);
				sumActual += stat.actualAttendance;
				sumExpected += stat.expectedAttendance;
			}

			summaryRow.setDataToStats(new Date(), 0, sumDist, sumDist, sumExpected, sumActual);

		} else {
			list.setAdapter(null);
		}
	}
	
}
