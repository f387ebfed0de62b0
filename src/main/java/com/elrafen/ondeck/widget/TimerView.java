/*
 * A LinearLayout row that shows one lane's race timer and drives that timer through a shared
 * SequenceTimer. setActionTarget must be called before update or updateButtons, because both use
 * sequenceTimer without a null check. The child views are found by id the first time they are
 * needed and then cached, and the lap and stop buttons get their click handlers at that first
 * lookup. A click calls lap or stop, which act on the SequenceTimer, notify the optional
 * TimerViewDelegate and refresh the labels and buttons. update refreshes only the running time and
 * reports whether the timer is still running.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.activities.meetentry.racetimer.SequenceTimer;
import com.elrafen.ondeck.activities.meetentry.racetimer.TimerViewDelegate;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeckparent.R;

import java.util.ArrayList;

public class TimerView extends LinearLayout
{
    private String timerString;
    private SequenceTimer sequenceTimer;
    /**
     * Index of this view's timer inside the SequenceTimer; every SequenceTimer call made by this
     * view passes it.
     */
    private int myTimerOffset;
    /**
     * Records that the stop button's text size has already been halved, so later refreshes of a
     * stopped timer do not halve it again.
     */
    private boolean textIsShrunk;
    
    private TimerViewDelegate timerDelegate;
    
    
    private Button startLapButton;
    private Button stopButton;
    private TextView timerLabel;
    private TextView entryTimeLabel;
    private TextView lastLapLabel;
    private TextView swimmerNameLabel;

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getEntryTimeLabel() {
        if (entryTimeLabel == null) {
            entryTimeLabel = (TextView) this.findViewById(R.id.time_entered);
        }
        return entryTimeLabel;
    }

    public TextView getLastLapLabel() {
        if (lastLapLabel == null) {
            lastLapLabel = (TextView) this.findViewById(R.id.last_lap_time);
        }
        return lastLapLabel;
    }

    /**
     * The click listener is attached only when the lookup succeeds, so it is registered once. If
     * the id is absent, null is returned and the lookup is tried again on the next call.
     */
    public Button getStartLapButton() {
        if (startLapButton == null) {
            startLapButton = (Button) this.findViewById(R.id.lap_button);
            if (startLapButton != null)
                startLapButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        lap();
                    }
                });
        }
        return startLapButton;
    }

    public Button getStopButton() {
        if (stopButton == null) {
            stopButton = (Button) this.findViewById(R.id.stop_button);
            if (stopButton != null)
                stopButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        stop();
                    }
                });
        }
        return stopButton;
    }

    public TextView getSwimmerNameLabel() {
        if (swimmerNameLabel == null) {
            swimmerNameLabel = (TextView) this
                    .findViewById(R.id.swimmer_name);
        }
        return swimmerNameLabel;
    }

    public TextView getTimerLabel() {
        if (timerLabel == null)
            timerLabel = (TextView) this.findViewById(R.id.time);
        return timerLabel;
    }

    /**
     * A running timer records a lap, tells the delegate and refreshes the buttons, but not the
     * time label. An unset timer, an offset above the heat's timer count or a stopped timer only
     * logs an error.
     */
    public void lap() {
        if (sequenceTimer == null) {
            Log.e("OnDeck", "Sequence timer not set!");
        } else if (myTimerOffset > sequenceTimer.numberOfTimersThisHeat()) {
            Log.e("OnDeck", "ERROR: start/lap pressed on inactive timer!");
        } else if (sequenceTimer.isRunning(myTimerOffset)) {
            sequenceTimer.lap(myTimerOffset);
            if(timerDelegate != null)
            	timerDelegate.lapAdded(myTimerOffset);
            updateButtons();
        } else { 
            Log.e("OnDeck", "Error: Lap pressed on stopped timer!");
        }
    }

    public void setActionTarget(SequenceTimer s, int idx) {
        sequenceTimer = s;
        myTimerOffset = idx;
    }

    private void setEntryTimeLabel(String s) {
        TextView t = getEntryTimeLabel();
        if (t != null)
            t.setText(s);
    }

    private void setTV(TextView t, String s) {
        if (t != null)
            t.setText(s);
    }


    /**
     * Toggles the timer. A running timer is stopped and reported to the delegate through lapAdded.
     * A stopped timer with at least one split is undone and reported as resumed. A stopped timer
     * with no splits is left as it is. Every valid case then refreshes the time label and the
     * buttons.
     */
    public void stop() {
        if (sequenceTimer == null) {
            Log.e("OnDeck", "Sequence timer not set!");
        } else if (myTimerOffset > sequenceTimer.numberOfTimersThisHeat()) {
            Log.e("OnDeck", "ERROR: stop pressed on inactive timer!");
        } else {
            if (sequenceTimer.isRunning(myTimerOffset)) {
                sequenceTimer.stop(myTimerOffset);
                if(timerDelegate != null)
                	timerDelegate.lapAdded(myTimerOffset);
            } else {
                if (sequenceTimer.splitsForTimer(myTimerOffset).size() > 0) {
                    sequenceTimer.undoTimer(myTimerOffset);
                    if(timerDelegate != null)
                    timerDelegate.timerResumed(myTimerOffset);
                }
            }
            update();
            updateButtons();
        }
    }

    /**
     * Rounds seconds to hundredths, so 65.437 s becomes 6544, and asks TimeString for format 0
     * when precise and 1 otherwise.
     */
    private String timeIntervalToString(double interval, boolean precise) {
        // interval is in seconds; TimeString works in hundredths
        return TimeString.toStringFromHS((int) Math.round(100.0 * interval),
                precise ? 0 : 1)
                .toString();
    }

    public boolean update() {
        int time_hsec = sequenceTimer.hundrethsValueOfTimer(myTimerOffset);
        // Dividing by 100 and multiplying back inside timeIntervalToString returns the same
        // integer, for example 6544 to 65.44 to 6544.
        timerString = timeIntervalToString(time_hsec / 100.0, true);
        setTV(getTimerLabel(), timerString);
        return sequenceTimer.isRunning(myTimerOffset);
    }
    public 	void updateButtons() {
        ISwimmer swimmer = sequenceTimer.swimmerForTimer(myTimerOffset);

        // The entry time is shown only when the heat has fewer than three timers. It is stored in
        // hundredths, and a value of zero or less shows the "none" text.
        if (sequenceTimer.numberOfTimersThisHeat() < 3) { 
	        IEventEntry entry = sequenceTimer.eventEntryForTimer(myTimerOffset);
	        double entryTime = entry.getEntryTime() / 100.0;
	        if (entryTime <= 0) {
	            setEntryTimeLabel(String.format(getResources().getString(
	                    R.string.time_entered), getResources().getString(
	                    R.string.none)));
	        } else {
	            this.setEntryTimeLabel(timeIntervalToString(entryTime,false));
	        }
        }
        // A swimmer with a negative DB id is treated as no swimmer. The label then reads "Unknown
        // Swimmer" while the timer runs and "Finished" once it stops, for example "Finished (lane
        // 4)".
        if (swimmer != null && swimmer.getDBID() >= 0) {
            setTV(
                    getSwimmerNameLabel(),
                    String.format("%s %s (lane %d)", swimmer.getFirstName(),
                            swimmer.getLastName(), sequenceTimer
                                    .laneForTimer(myTimerOffset)));
        } else {
            setTV(getSwimmerNameLabel(), String.format("%s (lane %d)", sequenceTimer.isRunning(myTimerOffset) ? "Unknown Swimmer" : "Finished" ,
                    sequenceTimer.laneForTimer(myTimerOffset)));
        }

        // The button shows how many laps have been taken: lap number 3 shows "Lap 2", and lap
        // number 1 or lower shows plain "Lap".
        int lap = sequenceTimer.lapNumberForTimer(myTimerOffset);
        if (lap > 1) {
            setTV(getStartLapButton(), String.format("Lap %d", lap - 1));
        } else {
            setTV(getStartLapButton(), "Lap");
        }

        ArrayList<Split> splits = sequenceTimer.splitsForTimer(myTimerOffset);
        if (splits.size() > 0) {
            Split lastSplit = splits.get(splits.size() - 1);
            setTV(getLastLapLabel(), timeIntervalToString(
                    lastSplit.getLapTime() / 100.0, true));
            // A newly filled last-lap label is hidden here. The stopped branch below shows it
            // again.
            if (getLastLapLabel().getVisibility() == View.VISIBLE) {
                
                    getLastLapLabel().setVisibility(View.INVISIBLE);
            }
        } else {
            setTV(getLastLapLabel(), "");
        }

        // Calling these getters caches the button fields, so stopButton and startLapButton can be
        // used directly inside this block.
        if (getStopButton() != null && getStartLapButton() != null) {
            if (sequenceTimer.isRunning(myTimerOffset)) {
                getLastLapLabel().setVisibility(View.INVISIBLE);
                stopButton.setText(R.string.Stop);
                startLapButton.setEnabled(true);
            } else { // stopped
                getLastLapLabel().setVisibility(View.VISIBLE);
                startLapButton.setEnabled(false);
                // Undo is offered only when splits exist, which matches stop(), since stop()
                // undoes only in that case. The text is halved once, for example from 40 to 20.
                if (splits.size() > 0) {
                    if (!textIsShrunk) {
                        stopButton.setTextSize((float) (stopButton
                                .getTextSize() * 0.5));
                        textIsShrunk = true;
                    }
                    stopButton.setText(R.string.undo_stop);
                }
            }
        }
    }

	/**
	 * The delegate is optional; with null, lap and stop skip their callbacks.
	 */
	public void setTimerDelegate(TimerViewDelegate timerDelegate) {
		this.timerDelegate = timerDelegate;
	}

	
	
}
