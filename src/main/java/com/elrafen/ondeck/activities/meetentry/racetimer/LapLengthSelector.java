/*
 * Get and set contract for a lap length held as an int.
 */
package com.elrafen.ondeck.activities.meetentry.racetimer;

public interface LapLengthSelector {
    int getLapLength();
    void setLapLength(int lapLength);
}
