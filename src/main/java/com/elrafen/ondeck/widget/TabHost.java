/*
 * Ties a tab strip to a content frame. setup must be called before addTab, because addTab writes
 * to the widget setup finds. tabSpecs keeps the tabs in order, and currentTab indexes into it,
 * with -1 meaning none. A switch runs in this order: the veto, hiding the old view, focusing the
 * indicator, starting or resuming the activity, showing its window, then the notification.
 */
package com.elrafen.ondeck.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.elrafen.ondeckparent.R;

import java.util.ArrayList;

/**
 * Tab container: a tab strip (a TabWidget with id R.id.tabs) and a content frame (id
 * R.id.tabcontent). Each tab's content is an activity started by its Intent in the
 * LocalActivityManager given to setup(); the activity's window is shown in the content frame. A
 * change of tab first asks the listener's beforeChangeToTab and stops when it answers false;
 * after the switch the listener's onTabChanged is called. The first tab added becomes current.
 */
public class TabHost extends FrameLayout {

	public interface OnTabChangeListener {
		boolean beforeChangeToTab(String tabId);
		void onTabChanged(String tabId);
	}

	/**
	 * Being an inner class with a private constructor, a spec is made only through newTabSpec.
	 * TabHost stores requiresConnection but never reads it.
	 */
	public class TabSpec {
		private final String tag;
		private final boolean requiresConnection;
		private View indicator;
		private Intent intent;
		/**
		 * The decor view last shown for this tab. Switching away hides it rather than removing it,
		 * so coming back reuses it.
		 */
		private View launchedView;

		private TabSpec(String tag, boolean requiresConnection) {
			this.tag = tag;
			this.requiresConnection = requiresConnection;
		}

		public TabSpec setIndicator(View view) {
			indicator = view;
			return this;
		}

		public TabSpec setContent(Intent intent) {
			this.intent = intent;
			return this;
		}

		public String getTag() {
			return tag;
		}

		public boolean requiresConnection() {
			return requiresConnection;
		}
	}

	private final ArrayList<TabSpec> tabSpecs = new ArrayList<TabSpec>();
	private TabWidget tabWidget;
	private FrameLayout tabContent;
	private LocalActivityManager activityManager;
	private OnTabChangeListener listener;
	private int currentTab = -1;

	public TabHost(Context context) {
		super(context);
	}

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(LocalActivityManager manager) {
		activityManager = manager;
		tabWidget = (TabWidget) findViewById(R.id.tabs);
		tabContent = (FrameLayout) findViewById(R.id.tabcontent);
		if (tabWidget == null || tabContent == null) {
			// A layout without the two ids fails here, at setup, and not at the first tab.
			throw new IllegalStateException("TabHost needs a TabWidget with id tabs and a FrameLayout with id tabcontent");
		}
		tabWidget.setTabSelectionListener(new OnTabSelectionChanged() {
			public void onTabSelectionChanged(int tabpos, boolean clicked) {
				// The clicked flag is ignored; a tap and a programmatic selection are handled the
				// same way.
				setCurrentTab(tabpos);
			}
		});
	}

	public TabSpec newTabSpec(String tag, boolean requiresConnection) {
		return new TabSpec(tag, requiresConnection);
	}

	public void addTab(TabSpec spec) {
		if (spec.indicator == null || spec.intent == null) {
			throw new IllegalArgumentException("A tab needs an indicator and a content intent");
		}
		// The indicator and the spec are both appended, so widget child i and tabSpecs entry i
		// stay the same tab.
		tabWidget.addView(spec.indicator);
		tabSpecs.add(spec);
		if (currentTab == -1) {
			// The first addTab switches to tab 0 through the veto. If the listener refuses,
			// currentTab stays -1 and the next addTab tries index 0 again.
			setCurrentTab(0);
		}
	}

	public void setOnTabChangedListener(OnTabChangeListener l) {
		listener = l;
	}

	public String getCurrentTabTag() {
		return (currentTab == -1) ? null : tabSpecs.get(currentTab).tag;
	}

	public TabSpec getTabSpecByTag(String tag) {
		for (TabSpec spec : tabSpecs) {
			// The first match wins when tags repeat, and an unknown tag gives null.
			if (spec.tag.equals(tag)) {
				return spec;
			}
		}
		return null;
	}

	public FrameLayout getTabContentView() {
		return tabContent;
	}

	public void setCurrentTabByTag(String tag) {
		for (int i = 0; i < tabSpecs.size(); i++) {
			if (tabSpecs.get(i).tag.equals(tag)) {
				setCurrentTab(i);
				// An unknown tag changes nothing.
				return;
			}
		}
	}

	/**
	 * An index out of range, or the current one, changes nothing.
	 */
	public void setCurrentTab(int index) {
		if (index < 0 || index >= tabSpecs.size() || index == currentTab) {
			return;
		}
		TabSpec spec = tabSpecs.get(index);
		// The veto comes before any state changes, so a refused switch leaves the old tab fully in
		// place.
		if (listener != null && !listener.beforeChangeToTab(spec.tag)) {
			return;
		}
		if (currentTab != -1 && tabSpecs.get(currentTab).launchedView != null) {
			// GONE keeps the old view in the frame but out of layout and drawing.
			tabSpecs.get(currentTab).launchedView.setVisibility(View.GONE);
		}
		currentTab = index;
		tabWidget.focusCurrentTab(index);

		// Starting an activity that already runs brings it back, with the same window.
		Window w = activityManager.startActivity(spec.tag, spec.intent);
		View v = (w == null) ? null : w.getDecorView();
		// When starting gives a different window than before, the old decor is removed so the
		// frame does not hold two views for one tab.
		if (spec.launchedView != null && spec.launchedView != v && spec.launchedView.getParent() != null) {
			tabContent.removeView(spec.launchedView);
		}
		spec.launchedView = v;
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			// ViewGroup.addView throws for a view that already has a parent, so a view kept from
			// earlier is only made visible.
			if (v.getParent() == null) {
				tabContent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// Focus moves into the content unless the strip itself holds focus, so keyboard
			// navigation on the tabs is not taken away.
			if (!tabWidget.hasFocus()) {
				v.requestFocus();
			}
		}
		if (listener != null) {
			// By this point the new tab is current, so getCurrentTabTag already returns its tag.
			listener.onTabChanged(spec.tag);
		}
	}
}
