/*
 * Lists workouts whose attendance was taken in the last few days (10 unless changed), grouped
 * under roster names, and opens the attendance editor for the one tapped. populateView wires the
 * list and creates the Workout, Location and Roster instances that remakeAdapter uses to name
 * columns and criteria. Whenever the screen comes to the top or the history length changes, a
 * progress task rebuilds the query and adapter, and its completion step installs that adapter on
 * the list. The shared adapter field carries the result from the task's run step to taskComplete,
 * so resetList must come after remakeAdapter.
 */
package com.elrafen.ondeck.activities.attendance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.ValueWidget;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Date;

public class ChoosePastWorkoutActivity extends
		NestedActivityWithResults<NamedRemoteObject<?>[]> implements
		AdapterView.OnItemClickListener {

	protected POM pom;

	protected ListView list;

	private ManagedResultSet<ObjectArrayResultRow> result;
	ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter;

	/**
	 * Kept as text and parsed with Integer.parseInt in remakeAdapter, so the widget must supply
	 * digits.
	 */
	private String days = "10";

	private Workout workout;
	private Location location;
	private Roster roster;
	private int rosterID, locationID;

	public ChoosePastWorkoutActivity(POM pom, OnDeckTabActivity activity,
			ViewGroup root) {
		super(activity, R.layout.attendance_workouts, root);
		this.pom = pom;
	}


	/**
	 * Opens the editor in new-workout mode, which looks up the roster and location by these IDs.
	 */
	protected void editAttendance() {
		EditAttendanceActivity editor = new EditAttendanceActivity(pom,
				getActivity(), getRootViewGroup(), rosterID, locationID);

		startNestedActivity(editor);
	}

	@Override
	public void populateView(View v) {
		list = (ListView) findViewById(R.id.attendance_workouts_list);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);

		// These objects are never filled with rows; they only supply the column, join and criteria
		// handles for remakeAdapter.
		workout = new Workout(null, false);
		location = new Location();
		roster = new Roster();
	}

	@Override
	public void onActivityCameToTop() {
		doSetHistoryLength(days);
	}

	private void doSetHistoryLength(String numDays) {
		showProgress(getResources().getString(R.string.loading),
				new Task() {

					@Override
					public void run() {
						adapter = null;
						adapter = remakeAdapter();
					}

					@Override
					public void taskComplete() {
						resetList();
					}
				});
	}

	private void resetList() {
		list.setAdapter(new ManagedResultSetTreeToListAdapter(
				adapter));

		list.setEmptyView(findViewById(R.id.attendance_workouts_empty));
	}

	/**
	 * The condition keeps undeleted workouts taken between midnight-relative "days" ago and now,
	 * both ends inclusive; for "10" the lower bound is daysFromToday(-10). Rows sort by roster
	 * name, then newest first within each roster.
	 */
	private ManagedResultSetTreeAdapter<ObjectArrayResultRow> remakeAdapter() {
		ObjectManagedJoin join = new ObjectManagedJoin();

		join.setColumns(workout.id, location.name, roster.name,
				workout.dateTimeAttendanceTaken, roster.id);
		join.setJoinColumns(workout.location.reverseLeftJoin(), workout.roster);
		join.setCondition(workout.dateTimeAttendanceTaken.geCriteria(
				TimestampUtil.daysFromToday(-Integer.parseInt(days)), true),
				workout.dateTimeAttendanceTaken.leCriteria(new Date(), true),
				workout.isDeletedCriteria(false));

		join.setOrder(roster.name.orderAsc(), workout.dateTimeAttendanceTaken
				.orderDesc());

		result = pom.getManagedResult(join);

		// roster.name groups rows under headings, and workout.id is given as the row key, which
		// onItemClick then looks up as a Workout ID.
		ManagedResultSetTreeAdapter<ObjectArrayResultRow> newAdapter = new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(
				getActivity(), pom, R.layout.attendance_workouts_head,
				R.layout.attendance_workouts_row, roster.name, workout.id,
				result);
		newAdapter.setHighlighter(new AlternatingBGColorHighlighter());
		return newAdapter;
	}

	/**
	 * Click handler for the history widget; v must be a ValueWidget. The value is kept in days, so
	 * later returns to the top reuse it.
	 */
	public void setHistoryLength(View v) {
		ValueWidget widget = (ValueWidget) v;
		days = widget.getValueAsString();
		doSetHistoryLength(days);
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.attendance_workouts_help;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Workout w;

		w = new Workout();
		// findAny fills w in place and reports whether a match exists; if none matches, the tap
		// does nothing.
		if (pom.findAny(w, Workout.ID, id)) {
			EditAttendanceActivity editor = new EditAttendanceActivity(pom,
					getActivity(), getRootViewGroup(), w);
			startNestedActivity(editor);
		}
	}

}
