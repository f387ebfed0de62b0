/*
 * Estimates the average time per 25, 50 and 100 from one total distance and total time, and
 * formats each estimate as text.
 */
package com.elrafen.ondeck.util;

/**
 * Container for all the estimated laps of a particular time
 * 
 */
public class AveragedLapTime {
	String strTime25;
	String strTime50;
	String strTime100;
	int time25;
	int time50;
	int time100;
	int totalTime;
	int totalDistance;
	
	public AveragedLapTime(int d, int t) {
		totalDistance = d;
		totalTime = t;
	}
	
	private int time25() {
		// totalDistance / 25 is integer division, so a distance of 75 gives 3 laps and a total of
		// 6000 gives 2000 per 25.
		float n = totalDistance / 25;
		return (int) (totalTime/n);
	}
	
	private int time50() {
		if ( totalDistance < 50 ) {
			return -1;
		}
		float n = totalDistance / 50;
		return (int) (totalTime/n);
	}
	
	private int time100() {
		if ( totalDistance < 100 ) {
			return -1;
		}
		if ( totalDistance%100 != 0 ) {
			// Distances that are not a multiple of 100 double the 50 estimate: 150 in 9000 gives
			// 3000 per 50, so 6000 per 100.
			return time50() * 2;
		}
		float n = totalDistance / 100;
		return (int) (totalTime/n);
	}

	private String estimateString(int tm) {
		// Times are in hundredths, hence the division by 100.0. A value of -1 marks a distance too
		// short for the lap and shows as NT.
		return tm == -1 ? "NT" : StringUtil.stringWithTimeInterval(tm/100.0, true);
	}
	
	public String getStrTime25() {
		return estimateString(time25());
	}
	public String getStrTime50() {
		return estimateString(time50());
	}
	public String getStrTime100() {
		return estimateString(time100());
	}
}
