/*
 * Callbacks that report a lap added for a lane or a timer resumed.
 */
package com.elrafen.ondeck.activities.meetentry.racetimer;

public interface TimerViewDelegate {
	
	public void lapAdded(int laneNumber);
	public void timerResumed(int timerNumber);

}
