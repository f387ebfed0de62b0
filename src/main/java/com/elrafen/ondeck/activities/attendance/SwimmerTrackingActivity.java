/*
 * Shows one swimmer's attendance statistics between a start and an end date as a list with a
 * totals footer, and steps through swimmers with a wrapping iterator. When the screen comes to the
 * top with no swimmer set, it opens a member picker, and that picker's result sets members in
 * onActivityResultSourced. Otherwise fillView reloads the rows. The date pickers and the previous
 * and next buttons change that state and call fillView again. Tapping a row opens the attendance
 * editor for one workout, or a workout picker or detail view for rows that cover several workouts,
 * depending on Dependencies.isParent.
 */
package com.elrafen.ondeck.activities.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.MemberUtil;
import com.elrafen.db.POM;
import com.elrafen.db.WorkoutUtil;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.pickers.ManagedObjectPickerActivity;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Date;

public class SwimmerTrackingActivity extends NestedActivity implements ActivityResultSink<Object>, OnDeckTabActivity.DialogListener<Date>, AdapterView.OnItemClickListener{
	TextView endDateView;
	TextView startDateView;
	TextView mName;
	ArrayAdapter<AttendanceStatistic> adapter;
	ListView list;
	private  CircularIterator<Member> members;
	private ArrayList<AttendanceStatistic> stats;
	/**
	 * The default range is the last thirty days up to now; the second constructor narrows both
	 * ends to a single workout date.
	 */
	Date startDate = TimestampUtil.daysFromToday(-30);
	Date endDate = new Date();
	private ViewFormatParser.RowCache viewParsercache = new ViewFormatParser.RowCache();
	private ViewFormatParser.RowCache summaryParsercache = new ViewFormatParser.RowCache();
	private LayoutInflater inflater;
	private View summaryView;
	private AttendanceStatistic summaryRow;
	private final POM pom;
	private Distance sumDist;
	private double sumExpected;
	private double sumActual;
	public SwimmerTrackingActivity(POM pom, OnDeckTabActivity activity, ViewGroup root) {
		super(activity, R.layout.attendance_stats_for_swimmer, root);
		inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pom = pom;
	}
	/**
	 * Used when a list of members is already known, so onActivityCameToTop skips the picker and
	 * goes straight to fillView.
	 */
	public SwimmerTrackingActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, Date workoutDate, CircularIterator<Member> iter) {
		super(activity, R.layout.attendance_stats_for_swimmer, root);
		this.pom = pom;
		inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		startDate =  workoutDate;
		endDate =  workoutDate;
		members = iter;
	}
	@Override
	public void populateView(View v) {
		list =  (ListView)findViewById(R.id.attendance_stats_for_swimmer_rows);
		list.setEmptyView(findViewById(R.id.attendance_stats_for_swimmer_default_text));
		mName =  (TextView)findViewById(R.id.attendance_stats_for_swimmer_name);
		startDateView = (TextView)findViewById(R.id.attendance_stats_for_swimmer_start_date);
		endDateView = (TextView)findViewById(R.id.attendance_stats_for_swimmer_end_date);
		// The summary row is inflated once and added as a list footer; fillView only refills its
		// text views rather than adding it again.
		summaryView =   inflater.inflate(R.layout.attendance_stats_for_swimmer_summary_row, null,false);
		list.addFooterView(summaryView);
	}
	@Override
	public void onActivityResultSourced(Object result) {
		Workout w =  new Workout(null, false);
		// A member picker result arrives as the iterator itself; a Workout result opens the
		// attendance editor for it unless Dependencies.isParent is true.
		if (result instanceof CircularIterator)
			members  = (CircularIterator)result;
		else if ( result instanceof Workout) {
			if (!(Dependencies.isParent.make())) { 
				Workout wo =(Workout)result;
				EditAttendanceActivity editor = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), wo);
				startNestedActivity(editor);
			}
		}
	}
	@Override
	public void onActivityResultCancelled() {
		
	}
	@Override
	public void onActivityCameToTop() {
		// With no swimmer chosen yet, the picker is shown instead of an empty statistics view.
		if (members == null)
			startPicker();
		else
			fillView();
	}

	@Override
	public void onExtraNavPressed() {
		
		startPicker();
		
	}
	@Override
	public int getNavButtonTitleResource() {
		
		return R.string.swimmers;
	}
	private void startPicker()
	{	MemberPickerActivity picker;
		 // In the parent case the picker lists only members of the active user's account; without
		 // an account a message is shown and no picker opens.
		 if ((Dependencies.isParent.make())) {
			 Member member =  new Member();
				Account parentAccount=MainMenu.getActiveUser().getAccount(pom);

				if(parentAccount == null){
					showMessage(getResources().getString(R.string.permission_account));
					return;
				}
				
				 picker = new MemberPickerActivity(pom, getActivity(), getRootViewGroup(), member.account.equalCriteria(parentAccount.id.get()));
	 	} else
	 		 picker = new MemberPickerActivity(pom, getActivity(), getRootViewGroup()); 
		
		picker.setActivitySink(this);
		startNestedActivity(picker);
		
	}
	private void fillView()
	{
		if (members != null){
		MainMenu.showExtraNav(true);
		// Stats are queried again for the current swimmer on every call, so date changes and
		// previous or next steps take effect at once.
		stats =  MemberUtil.getAttendanceStatsForDateRange(members.current(), pom, startDate, endDate);
		mName.setText(members.current().getFullName());
		startDateView.setText(AndroidStringUtils.formattedMedDate(startDate));
		endDateView.setText(AndroidStringUtils.formattedMedDate(endDate));
		// Null or empty stats clear the adapter so the list's empty view shows instead.
		if ((stats != null) && (stats.size() != 0)){
			summaryRow =  new AttendanceStatistic();
			// The running total takes its units from the first row, and incrementBy then adds each
			// row's distance to it.
			sumDist = new Distance(0.0, stats.get(0).actualDistance.getUnits());
			sumExpected = 0.0;
			sumActual = 0.0;
			for (AttendanceStatistic as:stats) {
				sumDist.incrementBy(as.actualDistance);
				sumActual += as.actualAttendance;
				sumExpected += as.expectedAttendance;
			}
			// The footer gets the summed distance for both distance arguments and the summed
			// expected and actual counts, e.g. rows expecting 1, 1 and 2 with actual 1, 0 and 2
			// give 4 expected and 3 actual; the current time and zero fill the other arguments.
			summaryRow.setDataToStats(new Date(), 0, sumDist, sumDist, sumExpected, sumActual);
			adapter = new ArrayAdapter<AttendanceStatistic>(getActivity(), R.layout.attendance_stats_for_swimmer_row, R.id.attendance_stats_for_swimmer_date, stats) 
				{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// super.getView inflates or reuses the row layout, then parseAndFillTextViews
					// fills its text views from the row's statistic using a row cache shared by
					// all rows.
					ViewGroup v = (ViewGroup)super.getView(position, convertView, parent);
					AttendanceStatistic curStat = stats.get(position);
					ViewFormatParser.parseAndFillTextViews(v, curStat, viewParsercache);
					return v;
				}
			}
			;
			ViewFormatParser.parseAndFillTextViews((ViewGroup)summaryView, summaryRow, summaryParsercache);
			
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
		else 
			list.setAdapter(null);
			
		}
	}
	public void previous (View v)
	{
		// The iterator wraps, so previous and next never run out of swimmers; until members is
		// set they do nothing.
		if (members == null)
			return;
		members.previous();
		fillView();
	}
	public void next (View v)
	{
		if (members == null)
			return;
		members.next();
		fillView();
	}

	@Override
	public int getHelpHTMLResource() {
		
		return R.string.swimmer_tracking_help;
	}
	public void pickEndDate(View v)
	{
		// The flag tells onDataSelected which end of the range the chosen date replaces.
		pickingStartDate = false;
		this.askForDate(this, endDate);
	}
	public void pickStartDate(View v)
	{
		pickingStartDate = true;
		this.askForDate(this, startDate);
	}
	private boolean pickingStartDate;
	@Override
	public void onDataSelected(Date data) {
		if (pickingStartDate)
			startDate = data;
		else
			endDate = data;
		// The list is rebuilt with the new range straight away.
		fillView();
		
	}
	@Override
	public void onDataCancelled() {
		
	}
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		Workout w =  new Workout(null, false);
		// The footer was added without data, so tapping it yields null here and is ignored.
		AttendanceStatistic as = (AttendanceStatistic) adapter.getItemAtPosition(position);
		if (as != null)
			if (as.expectedAttendance <= 1 && !(Dependencies.isParent.make())) {
				pom.findAny(w, ManagedObject.ID, as.workoutID);
				EditAttendanceActivity editor = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), w);
				startNestedActivity(editor);
			}
			else if (as.expectedAttendance > 1)
			{ Member m = members.current();
				if ((Dependencies.isParent.make())) {
					MultipleWorkoutDetailActivity detail = new MultipleWorkoutDetailActivity(pom, getActivity(), getRootViewGroup(), m, as.start);
					startNestedActivity(detail);
				}else{
					// workoutsForMember gives the ids for the row's period, and subsetCriteria
					// limits the picker to them; the workout picked comes back through
					// onActivityResultSourced.
					long[] workoutIDs= WorkoutUtil.workoutsForMember(pom, m.id.get(), as.start);
					ManagedObjectPickerActivity picker = new ManagedObjectPickerActivity(pom, getActivity(), getRootViewGroup(), w, new MatchCriteria[]{w.id.subsetCriteria(workoutIDs)}, null, null, R.layout.workouts_for_swimmer_row, R.string.mult_workouts);
				
					picker.setActivitySink(this);
					startNestedActivity(picker);
				}
			}
		
	}

}
