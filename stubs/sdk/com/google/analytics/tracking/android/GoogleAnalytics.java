// Stand-in for the analytics SDK's entry point (com.google.analytics.tracking.android.GoogleAnalytics);
// only the members the app calls. Nothing is sent: each tracker keeps the hits it is given.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private boolean dryRun;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	// Never null: one tracker per tracking id, made on first use.
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public synchronized void closeTracker(String trackingId) {
		trackers.remove(trackingId);
	}

	/**
	 * Only stored and never read here, whereas the SDK's dry run keeps hits from being sent.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
