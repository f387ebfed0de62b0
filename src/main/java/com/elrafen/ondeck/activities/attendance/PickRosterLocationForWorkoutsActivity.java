/*
 * Runs after the inherited picker reports a chosen roster and location, and decides which
 * attendance editor to open. A user without attendance-edit permission only gets a message. With
 * no recent workout, or a deleted one, a new workout is edited directly. Otherwise the user is
 * asked whether to edit the existing workout or create a new one, and onDataSelected acts on the
 * answer. The IDs and workout stored by pickedRosterLocation are read later by onDataSelected, so
 * that callback is only meaningful after a pick.
 */
package com.elrafen.ondeck.activities.attendance;

import android.content.res.Resources;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.pickers.RosterPickerActivity;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class PickRosterLocationForWorkoutsActivity extends RosterPickerActivity implements OnDeckTabActivity.DialogListener<Boolean>{

	private Workout mostRecentWorkout;
	private int rosterID;
	private int locationID;

	public PickRosterLocationForWorkoutsActivity(POM pom, OnDeckTabActivity activity, ViewGroup parent) {
		super(pom, activity, parent);
	}
	
	@Override
	protected void pickedRosterLocation(int rosterID, int locationID) {
		this.locationID=locationID;
		this.rosterID=rosterID;
		// The workout is looked up before the permission check and kept in a field, because
		// onDataSelected needs it when it opens the existing workout.
		mostRecentWorkout=Workout.getRecentWorkout(pom, rosterID, locationID, 60);
		if(!MainMenu.getActiveUser().canEditAttendance()){
			showMessage(getResources().getString(R.string.permission_attendance));
		}
		else if(mostRecentWorkout==null || mostRecentWorkout.isDeleted()){
			editNewWorkout();
		}
		else{
			// The prompt embeds the date and time attendance was taken for the found workout,
			// formatted through an HTML string resource. Passing this as the listener routes the
			// answer to onDataSelected, or to onDataCancelled if the user cancels.
			CharSequence message = AndroidStringUtils.formattedHtml(getResources(), R.string.existing_workout, AndroidStringUtils.formattedDateTime(mostRecentWorkout.dateTimeAttendanceTaken.get()));
			Resources resources = this.getResources();
			getActivity().askCustomQuestion(message.toString(),
					resources.getString(R.string.edit_existing),
					resources.getString(R.string.create_new),
					this);
		}
	}

	protected void editNewWorkout() {
		EditAttendanceActivity editActivity = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), rosterID, locationID);
		startNestedActivity(editActivity);
	}
	
	@Override
	public void onDataSelected(Boolean data) {
		EditAttendanceActivity editActivity;
		// true opens the stored recent workout. false opens a new workout for the remembered
		// roster and location, the same as editNewWorkout.
		if(data)
		{//start activity for existing workout
			editActivity = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), mostRecentWorkout);
		}
		else
		{//start activity for new workout
			editActivity = new EditAttendanceActivity(pom, getActivity(), getRootViewGroup(), rosterID, locationID);
		}
		startNestedActivity(editActivity);
	}

	@Override
	public void onDataCancelled() {
	}
	
	@Override
	public void onActivityCameToTop() {
		super.onActivityCameToTop();
		// When Dependencies reports the parent build, this activity finishes each time it comes to
		// top.
		if(Dependencies.isParent.make().booleanValue()) {
			finish();
		}
	}
}
