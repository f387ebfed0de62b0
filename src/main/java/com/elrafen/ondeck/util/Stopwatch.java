/*
 * Keeps one run of lap times: running time is computed from startTime on each read and frozen into
 * stoppedTime by stop, while lap and stop append splits through addSplit and undo and reset remove
 * them.
 */
package com.elrafen.ondeck.util;

import android.os.SystemClock;

import com.elrafen.ondeck.db.entities.Split;

import java.util.ArrayList;

/**
 * A lap stopwatch in hundredths of a second, timed by SystemClock.elapsedRealtime().
 * <ul>
 * <li>startTiming starts a new run from zero, dropping the splits of an earlier one.</li>
 * <li>lap, while running, records a split: the running time, the time since the previous split
 * and the lap number, from 1.</li>
 * <li>stop, while running, records the last lap as a split too and freezes the time, so a
 * stopped watch has one split per lap swum.</li>
 * <li>undo takes back the last tap: after a stop it drops the stop's split and runs on, as if the
 * stop never happened; after a lap it drops that split; with no split it undoes the start.</li>
 * <li>reset stops and clears everything.</li>
 * </ul>
 * getSplits() is the live list that the watch changes in place.
 */
public class Stopwatch {
	private final ArrayList<Split> splits = new ArrayList<Split>();
	private boolean running = false;
	private long startTime;
	/**
	 * The time shown while not running, in hundredths.
	 */
	private int stoppedTime = 0;

	public void startTiming() {
		splits.clear();
		// elapsedRealtime keeps counting while the device sleeps and ignores wall-clock changes.
		startTime = SystemClock.elapsedRealtime();
		running = true;
	}

	public void lap() {
		if (running) {
			addSplit(getElapsedTimeHundreths());
		}
	}

	public void stop() {
		if (running) {
			stoppedTime = getElapsedTimeHundreths();
			addSplit(stoppedTime);
			running = false;
		}
	}

	public void undo() {
		if (running) {
			// Running with no splits: back to the state before the start, showing zero.
			if (splits.isEmpty()) {
				running = false;
				stoppedTime = 0;
			} else {
				splits.remove(splits.size() - 1);
			}
		} else if (!splits.isEmpty()) {
			// Stopped with splits: the stop's split goes and the clock resumes from the same
			// startTime, so it shows the time since the start again.
			splits.remove(splits.size() - 1);
			running = true;
		}
	}

	public void reset() {
		splits.clear();
		running = false;
		stoppedTime = 0;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The lap being swum, from 1: while running, the one after the recorded splits; when stopped,
	 * the last one.
	 */
	public int getCurrentLap() {
		// E.g. running with two splits gives lap 3; stopped with none gives 1.
		return running ? splits.size() + 1 : Math.max(1, splits.size());
	}

	public int getElapsedTimeHundreths() {
		// Milliseconds divided by 10, e.g. 12345 ms gives 1234.
		return running ? (int) ((SystemClock.elapsedRealtime() - startTime) / 10) : stoppedTime;
	}

	public ArrayList<Split> getSplits() {
		return splits;
	}

	private void addSplit(int absTime) {
		int previous = splits.isEmpty() ? 0 : splits.get(splits.size() - 1).getAbsTime();
		// E.g. a split at 3000 followed by a lap at 6150 adds (6150, 3150, 2).
		splits.add(new Split(absTime, absTime - previous, splits.size() + 1));
	}
}
