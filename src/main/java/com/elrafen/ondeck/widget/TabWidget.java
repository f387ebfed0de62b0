/*
 * Contract for a tab strip holding tab views, focusing tabs by index and reporting selection
 * changes.
 */
package com.elrafen.ondeck.widget;

import android.view.View;

public interface TabWidget {
	void addView(View view);
	void removeAllViews();
	View getChildTabViewAt(int index);
	void focusCurrentTab(int i);
	boolean hasFocus();
	void setTabSelectionListener(OnTabSelectionChanged onTabSelectionChanged);
}
