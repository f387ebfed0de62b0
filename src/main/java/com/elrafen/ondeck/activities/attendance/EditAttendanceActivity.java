/*
 * Edits one workout's attendance, either a new workout built from a roster and location or an
 * existing workout with its stored tallies. Each Tally holds one member's credit in quarters; list
 * rows bind a TallyButton that reports changes back through tallyChanged, which saves the workout
 * at once. Pickers return rosters, locations, visiting members and distances through
 * onActivityResultSourced, and a new roster or location replaces the unsaved workout with a fresh
 * one. Save writes tallies and then the workout and triggers a sync; after that, "SCC"
 * notifications let the screen swap in the synced copy of the workout.
 */
package com.elrafen.ondeck.activities.attendance;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.pickers.DistancePickerActivity;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.activities.pickers.PickNameIDObjectActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.widget.TallyButton;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EditAttendanceActivity extends NestedActivity implements
		ActivityResultSink<Object>, TallyButton.TallyChangeListener, NotificationObserver {

	private final POM pom;
	private Workout workout = null;
	private Roster roster = null;
	private Location location = null;
	private ArrayList<Tally> tallies = new ArrayList<Tally>();
	/**
	 * Whether new tallies start at 4 quarters (present) or 0; re-read from preferences each time
	 * the screen comes to the top.
	 */
	private boolean inByDefault = true;

	/**
	 * Set once a sync has been triggered; from then on cancel and initializeWorkout no longer
	 * delete the local workout, and notifiy starts looking for the synced copy.
	 */
	protected boolean activatedSync;
	private TextView coachName;
	private TextView swimmerCount;
	private Date workoutTime = new Date();
	/**
	 * True when opened on a stored workout: locks roster and location, shows Delete, and keeps
	 * cancel from deleting the workout.
	 */
	private boolean editingExisting = false;

	private Button rosterButton;
	private Button locationButton;
	private Button deleteButton;
	private Button timeButton;
	private Button distanceButton;

	private ListView athleteList;

	private ArrayAdapter<Tally> adapter;

	private User user;
	private boolean editable;
	/**
	 * Set by tallyChanged and cleared on save or reinitialisation; it blocks the "untouched new
	 * workout" exit in canActivityExit.
	 */
	private boolean talliesChanged = false;

	/**
	 * Sorts by last name, then first name. A tally whose member does not resolve sorts after the
	 * others, as getView allows for a missing one.
	 */
	private Comparator<Tally> comparator = new Comparator<Tally>() {

		@Override
		public int compare(Tally t1, Tally t2) {
			Member first, second;
			int result;

			first = t1.swimmer.get(pom);
			second = t2.swimmer.get(pom);
			if (first == null || second == null)
				return first == null ? (second == null ? 0 : 1) : -1;
			// String.compareTo is case-sensitive, so "Zed" sorts before "adams".
			result = first.lastName.get().compareTo(second.lastName.get());
			if (result == 0)
				result = first.firstName.get().compareTo(second.firstName.get());
			return result;
		}
	};

	/**
	 * roster and location are assigned before findAny runs, so they are non-null even when no
	 * match exists, and populateView will then build a new workout for them.
	 */
	public EditAttendanceActivity(POM pom, OnDeckTabActivity activity,
			ViewGroup r, int rosterID, int locationID) {
		super(activity, R.layout.attendance_editor, r);

		this.pom = pom;
		pom.findAny(roster = new Roster(), Roster.ID, rosterID);
		pom.findAny(location = new Location(), Location.ID, locationID);
		editingExisting = false;

		user = MainMenu.getActiveUser();
		editable = user.canEditAttendance();
	}

	/**
	 * The tallies are loaded and sorted here, but the list does not exist yet, so fillTallies
	 * skips the adapter refresh.
	 */
	public EditAttendanceActivity(POM pom, OnDeckTabActivity activity,
			ViewGroup r, Workout w) {
		super(activity, R.layout.attendance_editor, r);

		this.pom = pom;
		editingExisting = true;

		workout = w;
		roster = w.roster.get(pom);
		location = w.location.get(pom);
		workoutTime = w.dateTimeAttendanceTaken.get();
		fillTallies(workout.tallies.get(pom));

		user = MainMenu.getActiveUser();
		editable = user.canEditAttendance();
	}

	@Override
	public void populateView(View myView) {
		inByDefault = MainMenu.getActivePreference().attendanceDefaultsSwimmerPresent
				.get();

		coachName = (TextView) findViewById(R.id.coach);
		swimmerCount = (TextView) findViewById(R.id.attendance_editor_swimmers_in_pool);

		rosterButton = (Button) findViewById(R.id.attendance_editor_roster);
		locationButton = (Button) findViewById(R.id.attendance_editor_location);
		distanceButton = (Button) findViewById(R.id.attendance_editor_distance);
		timeButton = (Button) findViewById(R.id.attendance_editor_date);
		deleteButton = (Button) findViewById(R.id.attendance_editor_delete_workout);

		athleteList = (ListView) findViewById(R.id.attendance_editor_athlete_list);

		Collections.sort(tallies, comparator);
		// The adapter wraps the tallies list itself, so fillTallies must change that list in place
		// for notifyDataSetChanged to show the new rows.
		athleteList.setAdapter(adapter = new ArrayAdapter<Tally>(getActivity(),
				R.layout.attendance_editor_row, R.id.attendance_editor_row_name,
				tallies) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);

				TextView name = (TextView) row
						.findViewById(R.id.attendance_editor_row_name);
				TallyButton creditButton = (TallyButton) row
						.findViewById(R.id.attendance_editor_row_credit);
				final Tally t = tallies.get(position);
				Member m = t.swimmer.get(pom);
				String fullName;
				if (m != null)
					fullName = m.getPreferredName();
				else
					fullName = getResources().getString(R.string.missing_member);
				name.setText(fullName);
				// Opaque red marks a tally changed since it was fetched; opaque black marks the
				// others.
				name.setTextColor(t.changedSinceFetch() ? 0xffff0000
						: 0xff000000);

				// The button is rebound on every getView because rows are recycled; its changes
				// come back through tallyChanged.
				creditButton.setTally(t, EditAttendanceActivity.this,
						inByDefault);

				ImageView visitorIcon = (ImageView) row
						.findViewById(R.id.attendance_editor_row_visitor);
				visitorIcon.setVisibility(t.visitor.get() ? View.VISIBLE
						: View.INVISIBLE);

				return row;
			}
		});

		// Only the roster/location constructor reaches this point without a workout; the new one
		// is stamped with the current time.
		if (workout == null && roster != null && location != null) {
			initializeWorkout(roster, location, new Date());
		}

		athleteList.setEmptyView(findViewById(R.id.attendance_editor_empty));
		fillView();
	}

	@Override
	public void onActivityCameToTop() {
		inByDefault = MainMenu.getActivePreference().attendanceDefaultsSwimmerPresent
				.get();
		updateNavButtons();
		// The observer is registered only while this screen is on top and is removed in
		// onActivityNoLongerTop.
		NotificationCenter.getDefaultCenter().addObserver("SCC", this);
	}

	@Override
	public void onActivityNoLongerTop() {
		NotificationCenter.getDefaultCenter().removeObserver("SCC", this);
	}

	/**
	 * Roster and location stay locked for stored workouts or users without edit rights, and
	 * distance needs a workout. The coach name stays blank unless an Account matches recordedByID.
	 */
	private void fillView() {
		rosterButton
				.setText(roster == null ? getResources().getString(
						R.string.unset) : roster.name.get());
		rosterButton.setEnabled(!editingExisting && editable);
		locationButton.setText(location == null ? getResources().getString(
				R.string.unset) : location.name.get());
		locationButton.setEnabled(!editingExisting && editable);

		// The same date is formatted twice, first as a medium date and then as a short time.
		timeButton.setText(MessageFormat.format(
				"{0, date, medium} {0,time,short}", workoutTime));
		timeButton.setEnabled(editable);
		distanceButton.setEnabled(workout != null);

		coachName.setText("");
		if (workout != null) {
			Account acct = new Account();
			if (pom.findAny(acct, Account.DBID, workout.recordedByID.get())) {
				coachName.setText(String.format("%s %s", acct.firstName.get(),
						acct.lastName.get()));
			}
		}

		updateHeadcount();
		if (workout != null)
			distanceButton.setText((String.format("%d%s",
					workout.distance.get(), workout.distanceIsMeters.get() ? "m"
							: "y")));

		updateNavButtons();
	}

	private void updateHeadcount() {
		int count = 0;
		for (Tally t : tallies) {
			// Counts tallies with 1 to 4 quarters; credits of 4, 2, 0 and 5 give a count of 2.
			if (t.creditQuarters.get() > 0 && t.creditQuarters.get() < 5)
				count++;
		}

		swimmerCount.setText(Integer.toString(count));
	}

	private boolean isDirty() {
		if (workout != null && workout.isDirty())
			return true;

		if (tallies.size() > 0)
			for (Tally t : tallies)
				if (t.changedSinceFetch())
					return true;

		return false;
	}

	/**
	 * Delete appears only for stored workouts, and the Save extra-nav button only while isDirty()
	 * is true.
	 */
	private void updateNavButtons() {
		deleteButton
				.setEnabled(editingExisting
						&& editable);
		deleteButton.setVisibility(editingExisting ? Button.VISIBLE
				: Button.GONE);
		MainMenu.showExtraNav(isDirty());
		MainMenu.showBackButton(true);
	}

	public void deleteWorkout(View v) {
		askYesNo(getResources().getString(R.string.are_you_sure),
				new OnDeckTabActivity.DialogListener<Boolean>() {
					@Override
					public void onDataSelected(Boolean answer) {
						if (answer && workout != null) {
							// A negative dbid leads to an immediate local delete; any other value
							// goes through scheduleDelete. The state is then cleared, and
							// activatedSync keeps later cleanup from deleting the workout again.
							if (workout.dbid.get() < 0L)
								pom.delete(workout);
							else
								workout.scheduleDelete(pom);
							workout = null;
							roster = null;
							tallies.clear();
							location = null;
							activatedSync = true;
							SyncTask.triggerSync(pom, getActivity(), false);
							finish();
						}
					}

					@Override
					public void onDataCancelled() {
					}
				});
	}

	/**
	 * Deleted rosters are filtered out; the choice comes back to onActivityResultSourced as a
	 * Roster.
	 */
	public void pickRoster(View v) {
		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom,
				getActivity(), getRootViewGroup(), roster,
				new MatchCriteria[] { roster.deleted.equalCriteria(false) }, -1);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}

	public void pickLocation(View v) {
		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(),
				getRootViewGroup(), location,
				new MatchCriteria[] { location.deleted.equalCriteria(false) }, -1);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}

	public void pickDate(View v) {
		askForDate(new OnDeckTabActivity.DialogListener<Date>() {
			@Override
			public void onDataSelected(final Date newDate) {

				Handler handler = new Handler();

				// short delay before the time dialog follows the date dialog
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pickTime(newDate);
					}
				}, 500);

			}

			@Override
			public void onDataCancelled() {
			}

		});
	}

	/**
	 * Updates both workoutTime and the workout's timestamp, so a workout rebuilt later keeps the
	 * chosen time.
	 */
	public void pickTime(final Date newDate) {
		askForTime(newDate, new OnDeckTabActivity.DialogListener<Date>() {
			@Override
			public void onDataSelected(Date finalDate) {
				workoutTime = finalDate;
				if (workout != null)
					workout.dateTimeAttendanceTaken.set(finalDate);
				fillView();
			}

			@Override
			public void onDataCancelled() {
			}

		});
	}

	@Override
	public void onActivityResultSourced(Object result) {
		// The member picker returns a CircularIterator whose current element is the chosen member,
		// added as a visitor tally.
		if (result instanceof CircularIterator<?>) {
			Member m = (Member) ((CircularIterator<?>) result).current();
			if (m != null) {
				// A copy is needed because fillTallies clears tallies before adding the new list;
				// passing tallies itself would leave it empty.
				ArrayList<Tally> newTallies = new ArrayList<Tally>(tallies);

				Tally visitor = new Tally(pom, true);
				newTallies.add(visitor);
				visitor.workout.set(workout);
				visitor.visitor.set(true);
				visitor.swimmer.set(m);
				visitor.creditQuarters.set(inByDefault ? 4 : 0);

				workout.touch();
				fillTallies(newTallies);
			}
		} else if (result instanceof Roster) {
			final Roster newRoster = (Roster) result;
			// On yes, initializeWorkout discards the unsaved new workout and builds tallies for
			// the new roster; on no, nothing changes.
			askYesNo(getString(R.string.change_with_unsaved_changes),
					new OnDeckTabActivity.DialogListener<Boolean>() {
						@Override
						public void onDataSelected(Boolean yes) {
							if (yes) {
								rosterButton.setText(newRoster.name.get());
								initializeWorkout(newRoster, location,
										workoutTime);
							}
						}

						@Override
						public void onDataCancelled() {
						}
					});
		} else if (result instanceof Location) {
			final Location newLocation = (Location) result;
			askYesNo(getString(R.string.change_with_unsaved_changes),
					new OnDeckTabActivity.DialogListener<Boolean>() {
						@Override
						public void onDataSelected(Boolean yes) {
							if (yes) {
								locationButton.setText(newLocation.name.get());
								initializeWorkout(roster, newLocation,
										workoutTime);
							}
						}

						@Override
						public void onDataCancelled() {
						}
					});
		} else if (result instanceof Distance) {
			// The cast truncates the value in the chosen unit, so 100.6 yards is stored as 100
			// with distanceIsMeters false.
			Distance distance = (Distance) result;
			workout.distance
					.set((int) (distance.getUnits() == Distance.Unit.Yards ? distance
							.asYards() : distance.asMeters()));
			workout.distanceIsMeters
					.set(distance.getUnits() == Distance.Unit.Meters);
			fillView();
		}
	}

	/**
	 * Replaces the contents in place because the adapter holds this list; before populateView
	 * there is no list to refresh.
	 */
	private void fillTallies(ArrayList<Tally> newTallies) {
		tallies.clear();
		tallies.addAll(newTallies);
		Collections.sort(tallies, comparator);

		if (athleteList != null) {
			adapter.notifyDataSetChanged();
			athleteList.requestLayout();
		}
	}

	/**
	 * The previous workout is deleted only if it was new and not yet synced. The fresh workout
	 * starts at distance 0 in yards, records the active user, gets one tally per roster member,
	 * takes the tally count as rosterSize and is saved at once.
	 */
	private void initializeWorkout(Roster r, Location l, Date time) {
		int userID = MainMenu.getActiveUser().userID.get();

		roster = r;
		location = l;
		workoutTime = time;

		if (workout != null && !editingExisting && !activatedSync)
			pom.delete(workout);
		talliesChanged = false;

		workout = new Workout(pom, true);
		workout.roster.set(roster);
		workout.location.set(location);
		workout.dateTimeAttendanceTaken.set(workoutTime);
		workout.distance.set(0);
		workout.distanceIsMeters.set(false);
		workout.recordedByID.set(userID);

		fillTallies(Tally.makeTalliesForWorkout(pom, workout, inByDefault));
		workout.rosterSize.set(tallies.size());

		pom.save(workout);
		fillView();
	}

	public void addAthlete(View v) {
		MemberPickerActivity picker = new MemberPickerActivity(pom,
				getActivity(), getRootViewGroup());
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}

	@Override
	public void onActivityResultCancelled() {
		// A null result matches no branch, so a cancelled picker changes nothing.
		onActivityResultSourced(null);
	}

	@Override
	public boolean canActivityExit() {
		// Exit is allowed when nothing is dirty, or when a new workout exists that neither it nor
		// any tally button has changed, even if isDirty() reports true.
		return (workout != null && !workout.isDirty() && !talliesChanged && !editingExisting) || !isDirty();
	}

	@Override
	public boolean canUserNavigateToNewTab() {
		if (!canActivityExit()) {
			showMessage(getString(R.string.save_or_cancel));
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed(boolean hwButton) {
		// Only the on-screen back button cancels; the hardware button leaves state as it is.
		if (!hwButton)
			cancel();
	}

	private void cancel() {
		// The workout is deleted only when it is new, unchanged and not synced; a synced or stored
		// one is kept.
		if (!(workout == null || workout.isDirty() || editingExisting)
				&& !activatedSync) {
			pom.delete(workout);
		}

		workout = null;
		roster = null;
		location = null;
		tallies.clear();
		MainMenu.showBackButton(false);
		MainMenu.showExtraNav(false);
		athleteList.setAdapter(null);
	}

	@Override
	public void onExtraNavPressed() {
		if (workout != null) {
			// Tallies are linked to the workout and saved before the workout. Visitors with no
			// credit are scheduled for deletion, and the Excused value is stored as 0 quarters
			// with the excused flag set. Any exception is only logged.
			showProgress(getString(R.string.saving_in_progress), new Task() {
				@Override
				public void run() {
					try {
						for (Tally t : tallies) {
							t.workout.set(workout);
							if (t.visitor.get() && t.creditQuarters.get() == 0)
								t.scheduleDelete(pom);
							if (t.creditQuarters.get() == Tally.Excused) {
								t.creditQuarters.set(0);
								t.excused.set(true);
							}
						}
						pom.save(tallies.toArray(new Tally[] {}));
						pom.save(workout);
					} catch (Exception e) {
						Log.e("OnDeck", "Save failed", e);
					}
				}

				@Override
				public void taskComplete() {
					talliesChanged = false;
					fillView();
					updateWorkout();
					activatedSync = true;
					SyncTask.triggerSync(pom, getActivity(), false);
				}
			});
		}
	}

	/**
	 * Reloads the workout in place by its id so its fields reflect what was just saved.
	 */
	protected void updateWorkout() {
		long workoutId = workout.id.get();

		pom.findAny(workout, Workout.ID, workoutId);
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}

	@Override
	public int getBackButtonTitleResource() {
		// The label reads Cancel while there are unsaved changes and Back otherwise.
		return isDirty() ? R.string.cancel : R.string.back;
	}

	@Override
	public void tallyChanged(Tally t) {
		talliesChanged = true;
		updateNavButtons();
		updateHeadcount();
		// The workout is touched and saved on every credit change; tallies themselves are written
		// only by onExtraNavPressed.
		workout.touch();
		pom.save(workout);

		adapter.notifyDataSetChanged();
	}

	public void changeWorkoutDistance(View v) {
		// The picker starts from the current distance and returns a Distance to
		// onActivityResultSourced.
		DistancePickerActivity picker = new DistancePickerActivity(getActivity(), getRootViewGroup(), workout.distance.get());

		picker.setActivitySink(this);
		startNestedActivity(picker);	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.edit_attendance_help;
	}

	@Override
	public void notifiy(String channel, Object messsage) {
		// After a sync, a still-local workout (negative dbid) is matched against recent workouts
		// for the same roster and location within its age plus one minute, so 31 minutes for a
		// workout taken 30 minutes ago. A match with the same id but a different dbid is the
		// synced copy: it replaces the field, and the screen switches to existing-workout mode on
		// the UI thread.
		if (activatedSync) {
			if (workout.dbid.get() < 0L) {
				Workout temp;

				temp = Workout.getRecentWorkout(pom, (int) workout.roster.get(),
						(int) workout.location.get(),
						workout.dateTimeAttendanceTaken.ageInMinutes() + 1);
				if (temp != null && temp.id.get() == workout.id.get()
						&& temp.dbid.get() != workout.dbid.get()) {
					workout = temp;
					MainMenu.doOnUIThread(new Runnable() {
						@Override
						public void run() {
							editingExisting = true;
							fillView();
						}
					});
				}
			}
		}

	}

}
