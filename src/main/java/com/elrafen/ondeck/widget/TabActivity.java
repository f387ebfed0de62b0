/*
 * Sets up the tab host from onContentChanged, which runs on every setContentView, so tabs can be
 * added right after the content is set.
 */
package com.elrafen.ondeck.widget;

import android.app.Activity;
import android.app.ActivityGroup;

import com.elrafen.ondeckparent.R;

/**
 * Base of the host activity. Its content layout holds a TabHost with id R.id.tabhost, which is
 * set up with this group's LocalActivityManager as soon as the content is set; each tab's
 * activity runs inside that manager.
 */
public class TabActivity extends ActivityGroup {
	private TabHost tabHost;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// The host is looked up again on each content change, and stays null when the layout lacks
		// that id.
		tabHost = (TabHost) findViewById(R.id.tabhost);
		if (tabHost != null) {
			tabHost.setup(getLocalActivityManager());
		}
	}

	/**
	 * Null until a content view that holds the tab host is set.
	 */
	public TabHost getTabHost() {
		return tabHost;
	}

	/**
	 * The activity of the current tab, or null before the first tab is shown.
	 */
	@Override
	public Activity getCurrentActivity() {
		// The tab tag is also the id under which TabHost started the tab's activity, so it finds
		// that activity in the manager.
		String tag = (tabHost == null) ? null : tabHost.getCurrentTabTag();
		return (tag == null) ? null : getLocalActivityManager().getActivity(tag);
	}
}
