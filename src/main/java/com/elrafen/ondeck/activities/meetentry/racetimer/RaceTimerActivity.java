/*
 * Times one or more heats of the given event entries, with up to three timers running at once.
 * populateView finds the views and the wake lock, and onActivityCameToTop configures the lap
 * selector and shows the first heat. The start overlay then waits until synchroStart, from the
 * button or a shake, starts every timer of the heat. While timers run, a 70 ms posted loop
 * refreshes the timer views, and TimerViewDelegate callbacks update the headings and the splits
 * table. The extra nav button undoes a tap while timers run; once all have stopped it saves the
 * heat and moves to the next, finishing when none remain.
 */
package com.elrafen.ondeck.activities.meetentry.racetimer;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrafen.constants.Course;
import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.meetentry.results.SplitsTableAdapter;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.ProgrammedLapLengthSelector;
import com.elrafen.ondeck.widget.TimerView;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;

/**
 * This is the active timer.
 * 
 */
public class RaceTimerActivity
	extends NestedActivity implements TimerViewDelegate

{
	/**
	 * Holds the heats, timers, splits and laps; every view here reads its state from this object
	 * by timer index.
	 */
	private SequenceTimer sequenceTimer;

	/**
	 * Set by reviewRaces, which stops the display loop. It is cleared when the activity returns to
	 * the top, and the loop restarts then if timers still run.
	 */
	boolean reviewingRace;

	private ViewGroup startButtonOverlay;
	private ViewGroup timingScreen;

	private ListView splitsTable;

	/**
	 * Heats with one or two timers use the big views and heats with three use the small ones; for
	 * example, n = 2 shows bigTimerViews[0] and bigTimerViews[1].
	 */
	private TimerView bigTimerViews[] = new TimerView[2];
	private TimerView timerViews[] = new TimerView[3];

	private Button audioRecordButton;
	private Button postToFacebookButton;

	private TextView laneAssignment1;
	private TextView laneAssignment2;
	private TextView laneAssignment3;



	/**
	 * Reset for every heat and passed to saveHeatResults.
	 */
	private boolean wasPostedToFacebook;

	private TextView heatLabel;
	private SplitsTableAdapter splitsModel;

	private Preference prefs;

	/**
	 * Delay in milliseconds between display refreshes, roughly 14 refreshes per second.
	 */
	private static final int updateTimeout = 70;
	/**
	 * Set when the user cancels or no heat remains; canActivityExit and canUserNavigateToNewTab
	 * only allow leaving once it is true.
	 */
	private boolean forceCancelled = false;
	/**
	 * Last requested state of the extra nav button, reapplied through MainMenu.showExtraNav after
	 * each refresh and on return to the top.
	 */
	private boolean extraNavVisible = false;
	private final POM pom;

	/**
	 * Dim-screen wake lock acquired in synchroStart. It is released when an undo leaves no timer
	 * running, when the heat is saved, or when the user cancels.
	 */
	private PowerManager.WakeLock wl;
	
	public RaceTimerActivity(POM pom, OnDeckTabActivity tabActivity,
							 ArrayList<IEventEntry> eventEntries,ViewGroup root) {
		super(tabActivity, R.layout.meet_race_timer,root);
		this.pom = pom;
		// The 3 matches the three lane labels and three small timer views on this screen.
		sequenceTimer = new SequenceTimer(3, eventEntries, null, pom,
				getI18N());
	}

	@Override
	public void populateView(View v) {
		// Makes onActivityCameToTop set up the lap selector and the first heat once these views
		// exist.
		justLoaded = true;

		startButtonOverlay = (ViewGroup) inflate(R.layout.meet_race_timer_start_overlay);

		// Add the buttons that tell the users when to go to the rest of the
		// activity
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The overlay is full size and pinned top-left, so it covers the timing screen until a
		// start hides it.
		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		laneAssignment1 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer1);
		laneAssignment2 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer2);
		laneAssignment3 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer3);
		heatLabel = (TextView) startButtonOverlay
				.findViewById(R.id.race_timer_label);

		timingScreen = (ViewGroup) v;
		timingScreen.addView(startButtonOverlay, layout);

		laneAssignment1 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer1);
		laneAssignment2 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer2);
		laneAssignment3 = (TextView) startButtonOverlay
				.findViewById(R.id.swimmer3);

		splitsTable = (ListView) timingScreen.findViewById(R.id.splits_table);

		bigTimerViews[0] = (TimerView) findViewById(R.id.big_timer1);
		bigTimerViews[1] = (TimerView) findViewById(R.id.big_timer2);

		timerViews[0] = (TimerView) findViewById(R.id.timer1);
		timerViews[1] = (TimerView) findViewById(R.id.timer2);
		timerViews[2] = (TimerView) findViewById(R.id.timer3);

		// Also registers this activity as the delegate of all five timer views, so callbacks reach
		// it from whichever views a heat shows.
		hideAllTimerViews();

		audioRecordButton = (Button) timingScreen
				.findViewById(R.id.record_button);
		postToFacebookButton = (Button) timingScreen
				.findViewById(R.id.facebook);

		lapLengthSelector = (ProgrammedLapLengthSelector) startButtonOverlay
				.findViewById(R.id.meet_race_mode_button);
		wasPostedToFacebook = false;

		heatLabel = (TextView) startButtonOverlay
				.findViewById(R.id.race_timer_label);

		// The adapter is bound to an entry only in single-timer heats; in larger heats the table
		// stays hidden.
		splitsModel = new SplitsTableAdapter(pom, splitsTable);
		splitsTable.setAdapter(splitsModel);

		prefs = MainMenu.getActivePreference();

		// Keeps the screen on while a race is timed; the lock is acquired only in synchroStart.
		wl = ((PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "keepScreenOn");
	}

	/**
	 * Puts the swimmer's name, lane, and lap and split info onto the timer views
	 * @param t The index of the timer to be updated
	 */
	private void updateHeadingForTimer(int t) {
		// Uses the same view choice as prepareForNextHeat, so t must be below the current heat's
		// timer count.
		int n = sequenceTimer.numberOfTimersThisHeat();
		ISwimmer swimmer = sequenceTimer.swimmerForTimer(t);
		TimerView v = (n < 3) ? bigTimerViews[t] : timerViews[t];

		v.getSwimmerNameLabel().setText(
				String.format("%s %s (lane %d) \u2013 Lap %d",
					swimmer.getFirstName(), swimmer.getLastName(),
					sequenceTimer.laneForTimer(t),
					sequenceTimer.lapNumberForTimer(t)));

		// The last-lap label shows the lap time of the newest split, or stays blank before the
		// first lap; with three splits it reads index 2.
		ArrayList<Split> splits = sequenceTimer.splitsForTimer(t);
		
		if (splits.size() > 0) {
			Split lastSplit = splits.get( splits.size() - 1 );
		
			v.getLastLapLabel().setText(
					TimeString.toStringFromHS(lastSplit.getLapTime(), 0));

			// Each heat hides this label, and the first recorded lap reveals it.
			if (v.getLastLapLabel().getVisibility() == View.INVISIBLE) {
				v.getLastLapLabel().setVisibility(View.VISIBLE);
			}
		} else {
			v.getLastLapLabel().setText("");
		}
	}

	private void prepareForNextHeat() {
		wasPostedToFacebook = false;
		postToFacebookButton.setVisibility(View.INVISIBLE);

		// A false result means no heats remain, so the activity marks itself cancelled to let the
		// exit go through, then finishes.
		if (!sequenceTimer.advanceToNextHeat()) {
			forceCancelled = true;
			finish();
		} else {
			int n = sequenceTimer.numberOfTimersThisHeat();

			TextView[] assignments = new TextView[] { laneAssignment1,
					laneAssignment2, laneAssignment3 };

			// Only a single-timer heat shows the splits table, bound to that timer's entry.
			if (n == 1) {
				splitsModel.setEntry(sequenceTimer.eventEntryForTimer(0), null);
			}

			// Hiding every view first keeps views from an earlier, larger heat from staying on
			// screen.
			hideAllTimerViews();

			int i;
			for (i = 0; i < n; i++) {
				TimerView v = (n < 3) ? bigTimerViews[i] : timerViews[i];
				v.setVisibility(View.VISIBLE);
				v.requestLayout();
				updateHeadingForTimer(i);

				// Binds view i to timer i, so taps on it act on that timer.
				v.setActionTarget(sequenceTimer, i);
				v.getLastLapLabel().setVisibility(View.INVISIBLE);

				// Lane 0 shows only the competitor name; any other lane shows, for example, "Lane
				// 4 – name".
				if (sequenceTimer.laneForTimer(i) == 0) {
					assignments[i].setText(String.format("%s",
							EventEntryUtil.getCompetitorName(pom,
								sequenceTimer.eventEntryForTimer(i),
								getI18N())));
				} else {
					assignments[i].setText(String.format("Lane %d \u2013 %s",
							               sequenceTimer.laneForTimer(i),
							               EventEntryUtil.getCompetitorName(pom,
									               sequenceTimer.eventEntryForTimer(i),
									               getI18N())));
				}
				assignments[i].setVisibility(View.VISIBLE);
			}

			// Continues from i = n to hide the unused lane labels; for n = 2 only the third label
			// is hidden.
			for (; i < 3; i++) {
				assignments[i].setVisibility(View.INVISIBLE);
			}

			if (n == 1) {
				splitsTable.setVisibility(View.VISIBLE);
				audioRecordButton.setEnabled(true);
				audioRecordButton.setSelected(false);
			} else {
				splitsTable.setVisibility(View.GONE);
			}

			// The heading is built from timer 0's event distance and stroke.
			IEvent e = sequenceTimer.eventEntryForTimer(0).getEvent(pom);

			// The unassigned heat is shown as "--" instead of a number.
			if (sequenceTimer.currentHeat() == EventEntry.TUUnassignedHeat) {
				heatLabel.setText(String.format("%d %s \u2013 Heat --",
						e.getDistance(),
						e.getStroke().getStrokeName(e.getIsRelay())));
			} else {
				heatLabel.setText(String.format("%d %s \u2013 Heat %d",
						e.getDistance(),
						e.getStroke().getStrokeName(e.getIsRelay()),
						sequenceTimer.currentHeat()));
			}

			// Returns the screen to waiting for a start, with the extra nav hidden until the race
			// begins.
			startButtonOverlay.setVisibility(View.VISIBLE);
			this.extraNavVisible = false;
			MainMenu.showExtraNav(this.extraNavVisible);

		}
	}

	/**
	 * Hides all five views and registers this activity as their delegate.
	 */
	private void hideAllTimerViews() {
		for (TimerView tv : this.bigTimerViews) {
			tv.setVisibility(View.GONE);
			tv.setTimerDelegate(this);
		}
		for (TimerView tv : this.timerViews) {
			tv.setVisibility(View.GONE);
			tv.setTimerDelegate(this);
		}
	}

	boolean justLoaded;
	ProgrammedLapLengthSelector lapLengthSelector;

	/**
	 * Runs each time this screen becomes active. Shake-to-start is armed only while no timer runs
	 * and the preference is on.
	 */
	public void onActivityCameToTop() {
		if (sequenceTimer.numberOfTimersStillRunning() == 0
				&& prefs.shakeToStart.get()) {
			setShakeSensorEnabled(true, prefs.shakeSensitivity.get());
		}

		// On the first activation after populateView, this waits for a current event. It then sets
		// short course unless the course is LCM, a lap of 50, the relay flag and the race
		// distance, and shows the first heat. If no event exists yet, justLoaded stays true, so
		// the setup retries on the next activation.
		if (justLoaded && lapLengthSelector != null) {
			IEvent evt = sequenceTimer.getCurrentEvent();
			if (evt != null) {
				justLoaded = false;

				sequenceTimer.setLapSelector(lapLengthSelector);
				lapLengthSelector.setShortCourse(evt.getCourse() != Course.LCM);
				lapLengthSelector.setLapLength(50);
				lapLengthSelector.setRelay(evt.getIsRelay());
				lapLengthSelector.setRaceLength(evt.getDistance());
				prepareForNextHeat();

			}
		}

		// After a review, display refreshes resume only if timers still run, and the extra nav is
		// shown again.
		if (reviewingRace) {
			reviewingRace = false;

			if (sequenceTimer.numberOfTimersStillRunning() > 0) {
				startDisplayUpdates();
			}

			this.extraNavVisible = true;
		}

		MainMenu.showExtraNav(this.extraNavVisible);
	}

	public boolean canActivityExit() {
		return forceCancelled;
	}

	/**
	 * Refuses and shows the save-or-cancel prompt until the heat has been cancelled or the last
	 * heat is done.
	 */
	public boolean canUserNavigateToNewTab() {
		boolean result = forceCancelled;

		if (!result) {
			showMessage(getString(R.string.save_or_cancel));
		}

		return result;
	}

	void updateRecordingTime() {
		if (audioRecordButton.isSelected()) {
		}
	}

	/**
	 * The runnable refreshes first and then reposts itself while not reviewing and at least one
	 * timer runs. Once all timers stop, the stopped state is drawn one last time before the chain
	 * ends.
	 */
	void startDisplayUpdates() {
		final Runnable updateTime = new Runnable() {
			public void run() {
				updateTimerDisplays();

				if (!reviewingRace
						&& sequenceTimer.numberOfTimersStillRunning() > 0) {
					timingScreen.postDelayed(this, updateTimeout);
				}
			}
		};

		timingScreen.postDelayed(updateTime, updateTimeout);
	}

	/**
	 * Relies on each view's update result; when none reports running, the extra nav becomes
	 * visible so the heat can be saved.
	 */
	void updateTimerDisplays() {
		int n = sequenceTimer.numberOfTimersThisHeat();
		boolean stillRunning = false;
		for (int t = 0; t < n; t++) {
			TimerView v = (n < 3) ? bigTimerViews[t] : timerViews[t];
			if (v.update()) {
				stillRunning = true;
			}
		}

		if (!stillRunning) {
			this.extraNavVisible = true;
		}

		MainMenu.showExtraNav(this.extraNavVisible);
	}

	/**
	 * Delegate callback. For a single timer it refreshes the splits and their complete state and
	 * scrolls to the newest split; it then hides the extra nav and restarts display updates.
	 */
	public void timerResumed(int senderOffset) {
		if (sequenceTimer.numberOfTimersThisHeat() == 1) {
			splitsModel.setRaceComplete(
					!sequenceTimer.isRunning(0),
					sequenceTimer.splitsForTimer(0));

			scrollSplitsToBottom();
		}

		splitsModel.notifyDataSetChanged();
		MainMenu.showExtraNav(false);

		startDisplayUpdates();
	}

	/**
	 * Selects the last row; an empty table gives -1 and is left alone.
	 */
	private void scrollSplitsToBottom() {
		int pos = splitsModel.getCount() - 1;

		if (pos >= 0) {
			this.splitsTable.setSelection(pos);
		}
	}

	/**
	 * Delegate callback after a lap on timer id. It shows the extra nav so the tap can be undone,
	 * refreshes the splits in a single-timer heat and redraws that timer's heading.
	 */
	public void lapAdded(int id) {
		if (!MainMenu.getMainMenu().isExtraNavVisible()) {
			MainMenu.showExtraNav(true);
		}

		if (id == 0 && sequenceTimer.numberOfTimersThisHeat() == 1) {
			splitsModel.setRaceComplete(!sequenceTimer.isRunning(0),
									    sequenceTimer.splitsForTimer(0));
			scrollSplitsToBottom();
		}

		updateHeadingForTimer(id);
	}

	@Override
	public void onDeviceShook() {
		// A shake starts the race only while the start overlay shows, so shakes during a race are
		// ignored.
		if (startButtonOverlay.getVisibility() == View.VISIBLE) {
			synchroStart(null);
		}
	}

	/**
	 * The wake lock is taken and the shake sensor disarmed first, then every timer starts
	 * together. The views and splits are refreshed, the display loop starts and the overlay is
	 * hidden. v may be null, as onDeviceShook passes.
	 */
	public void synchroStart(View v) {
		wl.acquire();

		// Disarmed so further shakes do not start the timers again.
		setShakeSensorEnabled(false, 0.0);
		sequenceTimer.synchroStart();

		if (prefs.vibrateOnStart.get()) {
			super.vibrate();
		}

		int n = sequenceTimer.numberOfTimersThisHeat();

		for (int t = 0; t < n; t++) {
			TimerView timerView = (n < 3) ? bigTimerViews[t] : timerViews[t];
			timerView.updateButtons();
		}

		if (n == 1) {
			splitsModel.setRaceComplete(!sequenceTimer.isRunning(0),
										sequenceTimer.splitsForTimer(0));
		}

		startDisplayUpdates();

		startButtonOverlay.setVisibility(View.INVISIBLE);

		MainMenu.showExtraNav(true);
	}

	/**
	 * The display loop stops at its next tick, and onActivityCameToTop restarts it.
	 */
	public void reviewRaces(View v) {
		reviewingRace = true;
	}

	/**
	 * While timers run this gives undo tap. With none running it gives save next if another heat
	 * follows, and save done on the last heat.
	 */
	public int getNavButtonTitleResource() {
		return (sequenceTimer.numberOfTimersStillRunning() == 0 ? (sequenceTimer
				.hasNextHeat() ? R.string.save_next : R.string.save_done)
				: R.string.undo_tap);
	}

	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}

	/**
	 * The same button has two roles, chosen by whether any timer still runs, matching
	 * getNavButtonTitleResource.
	 */
	public void onExtraNavPressed() {
		// Undo path: headings and splits are redrawn after the undo. If this leaves no timer
		// running, the wake lock is released and the start overlay is shown again.
		if (sequenceTimer.numberOfTimersStillRunning() > 0) {
			sequenceTimer.undo();
			MainMenu.showExtraNav(false);

			for (int i = 0; i < sequenceTimer.numberOfTimersThisHeat(); i++) {
				updateHeadingForTimer(i);
			}

			if (sequenceTimer.numberOfTimersThisHeat() == 1) {
				splitsModel.setRaceComplete(
						!sequenceTimer.isRunning(0),
						sequenceTimer.splitsForTimer(0));
			}

			if (sequenceTimer.numberOfTimersStillRunning() == 0) {

				if (wl.isHeld()) {
					wl.release();
				}

				this.startButtonOverlay.setVisibility(View.VISIBLE);

				MainMenu.showExtraNav(false);
			}
		} else {
			// Save path: the wake lock is released and results are saved before advancing.
			// Shake-to-start is rearmed unless no heat was left.
			if (wl.isHeld()) {
				wl.release();
			}

			sequenceTimer.saveHeatResults(null, wasPostedToFacebook);
			prepareForNextHeat();

			if (!forceCancelled && prefs.shakeToStart.get()) {
				setShakeSensorEnabled(true, prefs.shakeSensitivity.get());
			}
		}

		// Runs after both paths, on the current heat or the newly prepared one.
		int n = sequenceTimer.numberOfTimersThisHeat();
		for (int t = 0; t < n; t++) {
			TimerView v = (n < 3) ? bigTimerViews[t] : timerViews[t];
			v.updateButtons();
		}

		if (splitsModel != null) {
			splitsModel.notifyDataSetChanged();
		}
	}

	/**
	 * Only the on-screen cancel sets forceCancelled and releases the wake lock; the hardware back
	 * button just repeats the save-or-cancel prompt.
	 */
	public void onBackPressed(boolean wasHardWareButton) {
		if (wasHardWareButton) {
			showMessage(getString(R.string.save_or_cancel));
		} else {
			forceCancelled = true;

			if (wl.isHeld()) {
				wl.release();
			}
		}
	}

}
