/*
 * Runs a stopwatch screen with start/stop and lap/reset buttons that drive a Stopwatch, whose
 * split list backs the lap table. While the watch runs, a self-reposting Runnable refreshes the
 * elapsed time about every 79 ms, and a screen-dim wake lock is held. The shake-to-start and
 * vibrate-on-start preferences are read each time the screen comes to the top, and a shake starts
 * a stopped watch. The extra nav button undoes the last watch action, then resyncs the button
 * labels, the wake lock and the update loop with the watch's new state.
 */
package com.elrafen.ondeck.activities.time;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.util.Stopwatch;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class StopwatchActivity extends NestedActivity
{

    /**
     * Created in populateView. The adapter wraps watch.getSplits() itself, so after lap, reset or
     * undo only notifyDataSetChanged is needed.
     */
    Stopwatch watch;
    Button startStopButton, lapResetButton;
    View overlay;
    TextView elapsedTimeView;
    ListView lapList;
    private ArrayAdapter<Split> rows;
    /**
     * updateTime reposts this only while the watch runs, so the loop ends on its own after stop.
     */
    Runnable updateTimeRunnable = new Runnable()
    {
        public void run()
        {
            updateTime();
        }
    };
    private Preference prefs;
    /**
     * Acquired when timing starts or an undo leaves the watch running, and released otherwise. The
     * isHeld checks keep acquire and release calls paired.
     */
    private PowerManager.WakeLock wl;
    // whether to vibrate on start. we save the on start value so that
    // changing it midrun doesn't change this.
    private boolean shouldVibrateOnStart;

    public StopwatchActivity(OnDeckTabActivity manager, ViewGroup parent)
    {
        super(manager, R.layout.stopwatch, parent);
        prefs = MainMenu.getActivePreference();
    }

    @Override
    public void populateView(View myView)
    {
        watch = new Stopwatch();
        startStopButton = (Button) findViewById(R.id.stopwatchStopStartButton);
        lapResetButton = (Button) findViewById(R.id.stopwatchLapButton);
        lapList = (ListView) findViewById(R.id.stopWatchLapTable);
        overlay = findViewById(R.id.startButtonOverlay);
        elapsedTimeView = (TextView) findViewById(R.id.stopwatch_time_elapsed);

        rows = new ArrayAdapter<Split>(lapList.getContext(),
                R.layout.stopwatch_lap_table_row, R.id.stopWatchRowLapNumber,
                watch.getSplits())
        {

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // super fills the lap-number view from the Split's string form, and fillRow then
                // overwrites all three labels.
                View v = super.getView(position, convertView, parent);
                Split data = getItem(position);
                fillRow(v, data.getLap(), data.getLapTime(), data.getAbsTime());

                return v;
            }
        };
        lapList.setAdapter(rows);
        wl = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "keepScreenOn");
    }
    @Override
    public void onActivityCameToTop() {
        enableShakeEvents();
        shouldVibrateOnStart = prefs.vibrateOnStart.get();
    }
    
    @Override
    public boolean canActivityExit() {
        // Turns off shake detection on leaving and never blocks the exit.
        setShakeSensorEnabled(false, 0.0);
        return true;
    }

    /**
     * The View argument is unused, which lets onDeviceShook pass null.
     */
    public void startStop(View v)
    {
        MainMenu.showExtraNav(true);
        if (watch.isRunning())
            stop();
        else {
            if (overlay.getVisibility() == View.VISIBLE) {
                overlay.setVisibility(View.INVISIBLE);
            }
            start();
            if(shouldVibrateOnStart) {
                vibrate();
            }
        }
    }
    
    @Override
    public void onDeviceShook() {
        // Turns the sensor off first so that one shake cannot fire again. A shake only starts the
        // watch, never stops it.
        setShakeSensorEnabled(false, 0.0);
        if(!watch.isRunning()) {
            startStop(null);
        }
    }

    public void lapOrReset(View v)
    {
        if (watch.isRunning()) {
            MainMenu.showExtraNav(true);
            watch.lap();
            reloadData();
        }
        else {
            // After reset the overlay returns and the extra nav is hidden. Shake-to-start is
            // re-armed because the watch is stopped.
            watch.reset();
            overlay.setVisibility(View.VISIBLE);
            MainMenu.showExtraNav(false);
            enableShakeEvents();
        }
        reloadData();
    }
    private void enableShakeEvents() {
        // Arms the sensor only while stopped and only when the preference allows it.
        if(!watch.isRunning() && prefs.shakeToStart.get()) {
            setShakeSensorEnabled(true, prefs.shakeSensitivity.get());
        }
    }
    private void start()
    {
        startStopButton.setText(R.string.Stop);
        lapResetButton.setText(R.string.Lap);
        if(!wl.isHeld()) {
            wl.acquire();
        }
        watch.startTiming();
        reloadData();
        // Starts the refresh loop; updateTime keeps it going.
        elapsedTimeView.postDelayed(updateTimeRunnable, 79L);
    }

    private void stop()
    {
        if(wl.isHeld()){
            wl.release();
        }
        startStopButton.setText(R.string.Start);
        lapResetButton.setText(R.string.reset);
        watch.stop();
        reloadData();
    }

    private void reloadData()
    {
        rows.notifyDataSetChanged();
    }

    /**
     * The watch may end up running or stopped after undo, so the labels, wake lock and refresh
     * loop are all derived from isRunning afterwards.
     */
    public void undo()
    {
        watch.undo();
        reloadData();
        startStopButton.setText(watch.isRunning() ? R.string.Stop : R.string.Start);
        if(watch.isRunning()){
            elapsedTimeView.postDelayed(updateTimeRunnable, 79L);
            lapResetButton.setText(R.string.Lap);
            if(!wl.isHeld()) {
                wl.acquire();
            }
        } else {
            lapResetButton.setText(R.string.reset);
            if(wl.isHeld()) {
                wl.release();
            }
        }
    }

    @Override
    public void onExtraNavPressed()
    {
        MainMenu.showExtraNav(false);
        this.undo();
    }

    protected void updateTime()
    {
        // The main display uses precision 0, as absolute times in rows do, while lap deltas use 2.
        int precision = 0;
        String timeText = TimeString.toStringFromHS(watch
                .getElapsedTimeHundreths(), precision);
        elapsedTimeView.setText(timeText);
        if (watch.isRunning()) {
            elapsedTimeView.postDelayed(updateTimeRunnable,
                    79L);
        }
    }

    private void fillRow(View row, int lapNumber, long lapTime, long absTime)
    {

        TextView lapLabel = (TextView) row
                .findViewById(R.id.stopWatchRowLapNumber);
        TextView deltaLabel = (TextView) row
                .findViewById(R.id.stopWatchRowDelta);
        TextView timeLabel = (TextView) row
                .findViewById(R.id.stopWatchRowRunningTime);

        lapLabel.setText(Integer.toString(lapNumber));
        deltaLabel.setText(TimeString.toStringFromHS(lapTime,
                2));
        timeLabel.setText(TimeString.toStringFromHS(absTime,
                0));
    }

    @Override
    public int getNavButtonTitleResource()
    {
        return R.string.undo_tap;
    }
}
