/*
 * Contract for reporting page views and categorized, valued events to an analytics tracker.
 */
package com.elrafen.analytics;

public interface IGoogleTracker {
	public void trackPageView(String pagename);
	public void trackEvent(String category, String action, String details, long value);
}
