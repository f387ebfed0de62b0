/*
 * Measures wall-clock time between started and finished and logs only slow runs, through
 * java.util.logging.
 */
package com.elrafen.ondeck.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a task that took longer than a threshold: call started() before it and finished(...) after.
 */
public class TaskTimer {
	private static final Logger log = Logger.getLogger("TaskTimer");

	private final long thresholdMs;
	private final Level level;
	/**
	 * Also set at construction, so finished without started measures from when the timer was made.
	 */
	private long start = System.currentTimeMillis();

	public TaskTimer(long thresholdMs, Level level) {
		this.thresholdMs = thresholdMs;
		this.level = level;
	}

	public void started() {
		start = System.currentTimeMillis();
	}

	/**
	 * Whether anything would be logged at this timer's level, so callers can skip building the
	 * detail text.
	 */
	public boolean isLoggable() {
		return log.isLoggable(level);
	}

	public void finished(String task, String detail) {
		long elapsed = System.currentTimeMillis() - start;
		// Strictly over the threshold: with 100 ms set, a 100 ms task logs nothing.
		if (elapsed > thresholdMs && log.isLoggable(level))
			log.log(level, String.format("%s took %d ms: %s", task, elapsed, detail));
	}
}
