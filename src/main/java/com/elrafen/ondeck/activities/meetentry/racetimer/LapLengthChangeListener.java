/*
 * Callback that receives the selector that changed and its new lap length.
 */
package com.elrafen.ondeck.activities.meetentry.racetimer;

public interface LapLengthChangeListener {
		void onLapLengthChanged(LapLengthSelector selector,  int lapLength);
}
