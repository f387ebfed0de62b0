/*
 * Shows attendance statistics per roster and per day for one chosen location between a start date
 * and an end date, which default to the past month. When the activity comes to top without a
 * location, it opens a location picker whose result arrives through onActivityResultSourced.
 * Otherwise it reloads the list. updateList runs a join query inside a background Task under a
 * progress dialog, groups the results into RosterSection objects through RosterUtil, and installs
 * a RosterTrackingAdapter when the task completes. The start and end date buttons share one date
 * dialog, and pickingStartDate records which date is being changed.
 */
package com.elrafen.ondeck.activities.attendance;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.RosterUtil;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.pickers.PickNameIDObjectActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RosterTrackingActivity extends NestedActivity implements AdapterView.OnItemClickListener, ActivityResultSink<NamedRemoteObject<?>>, OnDeckTabActivity.DialogListener<Date>{
	
	ListView list;
	Location location;
	Calendar calendar=Calendar.getInstance();
	private TextView locationView;
	private TextView startDateView;
	private TextView endDateView;
	Date endDate;
	Date startDate;
	private final POM pom;
	private boolean updateInProgress=false;
	RosterTrackingAdapter adapter;
	ArrayList<RosterSection> sections=new ArrayList<RosterSection>();
	
	public RosterTrackingActivity(POM pom, OnDeckTabActivity activity, ViewGroup parent) {
		super(activity, R.layout.attendance_stats_by_roster, parent);
		this.pom=pom;
		// The end date is now and the start date is one calendar month earlier: an end of March 31
		// gives a start on the last day of February, because Calendar clamps the day.
		Calendar c = Calendar.getInstance();
		endDate=c.getTime();
		c.setTime(endDate);
		c.add(Calendar.MONTH, -1);
		startDate=c.getTime();
	}

	@Override
	public void populateView(View v) {
		list=(ListView) findViewById(R.id.attendance_stats_by_roster_list);
		locationView=(TextView) findViewById(R.id.location);
		startDateView=(TextView)findViewById(R.id.start_date);
		endDateView=(TextView)findViewById(R.id.end_date);
		// The empty view appears whenever the adapter has no rows, including when no roster
		// matched the query.
		list.setEmptyView(findViewById(R.id.attendance_stats_by_roster_empty));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		d("onItemClick not yet implemented.");
	}
	
	@Override
	public void onActivityCameToTop() {
		if(location==null)
		{
			// When a location is picked, onActivityResultSourced stores it. The list then loads
			// the next time this activity comes to top.
			startPicker(); 
		}
		else{
			MainMenu.showExtraNav(true);
			updateList();
		}
	}

	private synchronized void updateList() {
		// A call made while a load is running returns at once. The request is dropped, not queued,
		// and the flag is cleared in taskComplete under the same lock as this synchronized method.
		if(updateInProgress)return;
		updateInProgress=true;
		
		locationView.setText(location.name.get());
		startDateView.setText(AndroidStringUtils.formattedMedDate(startDate));
		endDateView.setText(AndroidStringUtils.formattedMedDate(endDate));
		showProgress(getString(R.string.cancelable_loading), new Task() {
			
			@Override
			public void run() {
				ObjectManagedJoin join=new ObjectManagedJoin();
				// Selects roster name, the day part of the attendance time, the expected and
				// actual aggregates, and the distance with its meters flag. Workouts are joined to
				// their roster, and rows are kept only for rosters that are not deleted and are
				// visible, days within the start and end dates inclusive, and the chosen location.
				join.setColumns(DB.roster.name, DB.workout.dateTimeAttendanceTaken.dateTrunc(), DB.workout.expectedAggregate(), DB.workout.actualAggregate(), DB.workout.distance, DB.workout.distanceIsMeters);
				join.setJoinColumns(DB.workout.roster);
				join.addConditions(
						DB.roster.deleted.equalCriteria(false), 
						DB.roster.visible.equalCriteria(true),
						DB.workout.dateTimeAttendanceTaken.dateTrunc().geCriteria(startDate),
						DB.workout.dateTimeAttendanceTaken.dateTrunc().leCriteria(endDate),
						DB.workout.location.equalCriteria(location.id.get()));
				// Ordering by roster name and then by day keeps each roster's rows together and in
				// date order.
				join.setOrder(DB.roster.name.orderAsc(), DB.workout.dateTimeAttendanceTaken.dateTrunc().orderAsc());
				ManagedResultSet<ObjectArrayResultRow> results=pom.getManagedResult(join);
				// sections is replaced on the task's thread and only read afterwards in
				// taskComplete, where the new adapter is built.
				sections=RosterUtil.getAttendanceStatisticsByDay(pom, RosterTrackingActivity.this, results, startDate, endDate);
			}
			
			@Override
			public void taskComplete() {
				adapter=new RosterTrackingAdapter(sections);
				list.setAdapter(adapter);
				synchronized (RosterTrackingActivity.this) {
					updateInProgress=false;
				}
			}
		});
		
	}
	
	
	@Override
	public void onExtraNavPressed() {
		startPicker();
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.location;
	}

	@Override
	public void onActivityResultCancelled() {
	}

	@Override
	public void onActivityResultSourced(NamedRemoteObject<?> result) {
		location=(Location) result;
	}
	
	/**
	 * The picker reports its choice back through this activity, which acts as its result sink.
	 */
	private void startPicker() {
		ArrayList<Location> locations=pickPossibleLocations();

		PickNameIDObjectActivity picker=new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), new Location(), locations);
		
		picker.setActivitySink(this);
		
		startNestedActivity(picker);
	}

	/**
	 * Builds the location choices in three steps. It gathers the distinct location IDs used by
	 * workouts, loads the non-deleted locations with those IDs sorted by name, and then keeps only
	 * those for which findAny still finds a workout at that location.
	 */
	private ArrayList<Location> pickPossibleLocations() {
		ObjectManagedJoin join=new ObjectManagedJoin();
		
		Workout workout=new Workout(null, false);
		Location l=new Location();
		join.setColumns(workout.location);
		
		join.setDistinct(true);

		ManagedResultSet<ObjectArrayResultRow> locList = pom.getManagedResult(join);
		int count = locList.getCount();
		long[] ids=new long[count];
		for (int i=0;i<count; i++) {
			ids[i]=locList.get( i, workout.location);
		}
		ArrayList<Location> allActiveLocs = pom.getAll(l, new MatchCriteria[]{l.id.subsetCriteria(ids), l.deleted.equalCriteria(false)}, new SortOrder[]{l.name.orderAsc()});
		//refine the list.
		ArrayList<Location> result=new ArrayList<Location>();
		for (Location candidate : allActiveLocs) {
			if(pom.findAny(workout, Workout.LOCATION, candidate.id.get()))
			{
				result.add(candidate);
			}
		}
		return result;
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.roster_tracking_help;
	}

	@Override
	public void onDataCancelled() {
		
	}

	/**
	 * Set by pickStartDate or pickEndDate just before the shared date dialog opens, and read by
	 * onDataSelected to decide which date the answer replaces.
	 */
	private boolean pickingStartDate;

	public void pickEndDate(View v) {
		pickingStartDate=false;
		askForDate(this, endDate);
	}

	public void pickStartDate(View v){
		pickingStartDate=true;
		askForDate(this, startDate);
	}
	
	@Override
	public void onDataSelected(Date data) {
		
		if(pickingStartDate) startDate=data;
		else endDate=data;
		
		// The reload is posted 400 ms later on a Handler bound to the calling thread's Looper, not
		// run inline.
		Handler h=new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateList();
				
			}
		}, 400);
	}
	
	
}
