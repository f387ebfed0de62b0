// Stand-in for the analytics SDK's dispatcher (com.google.analytics.tracking.android.GAServiceManager);
// only the members the app calls. There is nothing to dispatch: the period is only kept.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private int dispatchPeriod;

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}
}
