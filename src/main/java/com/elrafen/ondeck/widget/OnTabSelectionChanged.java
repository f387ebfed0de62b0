/*
 * Callback that receives the position of the newly selected tab and a clicked flag.
 */
package com.elrafen.ondeck.widget;

interface OnTabSelectionChanged {
	public void onTabSelectionChanged(int tabpos, boolean clicked);
}
