package com.elrafen.ondeck.util;

import android.util.Log;

import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.db.entities.Split;

import java.util.ArrayList;

public class SplitsDeltaCalculator {

	/*** Performs the algorithm for figuring out split deltas.
	 */
	
	public static double UnknownSplitDelta = -10000000;
	
	
	boolean hasOfficialEntrySplits;
	boolean raceInProgress;
	
	ArrayList<Split> entrySplits;
	ArrayList<Split> currentSplits;
	
	boolean roughlyEqual( double a, double b ) {
		// Values are in seconds here, so 0.02 means two hundredths.
		return Math.abs(a - b) < 0.02; // within two hundredths
	}
	
	public SplitsDeltaCalculator( POM pom, IEventEntry e, IResult result ) {
		ArrayList<Split> splits = EventEntryUtil.getOfficialSplits(e.getEntrySplits(), e.getEntryTime());
		// A single official split does not describe laps, so the unofficial splits are used
		// instead.
		if (splits.size() > 1) {
			entrySplits = splits;
			hasOfficialEntrySplits = true;
		} else {
			entrySplits = EventEntryUtil.getUnofficialSplits( pom, e, result);
			hasOfficialEntrySplits = false;
		}
		
		// With no result yet, the race is treated as still running.
		raceInProgress = result != null ? false : true;
		
		currentSplits = new ArrayList<Split>();
	}
	
	public boolean oldSplitsAreOfficial() {
		return hasOfficialEntrySplits;
	}
	
	double newSplitDelta(int lapNumber) {
		double out;
		// The delta is the difference between this lap's time and the previous lap's time. For
		// example, lap times 3100 and 3250 give 1.5 seconds.
		if ( lapNumber < 2 || currentSplits == null || currentSplits.size() < 2 || currentSplits.size() < lapNumber ) {
			out = UnknownSplitDelta;
		} else {
			int leftLap = currentSplits.get(lapNumber-1).lapTime;
			int rightLap = lapNumber < 2 ? 0 : currentSplits.get(lapNumber-2).lapTime;
			int delta = leftLap - rightLap;
			out = (delta / 100.0 );
		}
		return out;
	}

	/*** Takes the simple approach of matching up laps.
	 * Iterate through lap times for each of the two and align them according to this algorithm:
	 *
	 * - For each timeline, we have a pointer.
	 * - If the timelines are in alignment (within half the smaller lap time)
	 *   - Both are set to the same timeline alignment number
	 *   - Both pointers advance.
	 * - Else if either timeline is "lagging", (has an earlier absolute time stamp)
	 *   - Advance the lagging timeline.
	 *
	 * Lots of ways to do the alignment, but this is simplest. Some other interesting metrics
	 * might be to see if the timeline delta begins to trend in a direction... IOW, the delta
	 * between the two timelines holds steady or either increases or decreases.  That signals that
	 * the pointer should advance.
	 * 
	 * Once aligned, the two timelines can be compared in detail for any section of interest.
	 */

	void alignSplits() {
		// No need to execute these steps if we don't have any splits to align.
		if (entrySplits.size() == 0 || currentSplits.size() == 0) {
			return;
		}

		// If the race is NOT Running, and if the splits on both tracks are of the same length, skip the alignment.
		if (!raceInProgress && entrySplits.size() == currentSplits.size() ) {
			// Go ahead and just align the # with the lap #.
			for ( int idx=0; idx<entrySplits.size(); idx++ ) {
				Split e = entrySplits.get(idx);
				Split n = currentSplits.get(idx);
				e.alignedLap = n.alignedLap = idx+1;
			}
			return;
		}

		// Reset all timeline alignments before recomputing them.
		for ( Split s : entrySplits ) {
			s.alignedLap = 0;
		}

		for ( Split s : currentSplits ) {
			s.alignedLap = 0;
		}

		int entryLap = 1;
		int currentLap = 1;
		int alignment = 0;

		// Contain the fencepost laps
		ArrayList<Split> entryLaps = new ArrayList<Split>();
		ArrayList<Split> currentLaps = new ArrayList<Split>();
		Split e = entrySplits.get(0);
		Split c = currentSplits.get(0);
		entryLaps.add(e);
		currentLaps.add(c);

		boolean progressMade = true;
		while (progressMade) {
			progressMade = false;
			// Compare the absolute times of the two fenceposts.
			int delta = e.absTime - c.absTime;
			int smallerLapTime = e.lapTime < c.lapTime ? e.lapTime : c.lapTime; 
			// Two fenceposts match when their absolute times differ by less than half the shorter
			// lap. For example, 3000 and 3200 hundredths on laps of 1500 match, since 200 is less
			// than 750.
			if (Math.abs(delta) < smallerLapTime/2 ) {
				// Laps gathered on one side share one new alignment number with the single lap of
				// the other side, so several laps on one timeline can share one alignment.
				alignment++;
				if ( entryLaps.size() == 1 ) {
					// Promote the current track.
					// Align all current track laps.
					e.alignedLap = alignment;
					for ( Split s : currentLaps ) {
						s.alignedLap = alignment;
					}
				} else if (currentLaps.size() == 1) {
					// Promote the entry timeline.
					// Align all entry track laps
					c.alignedLap = alignment;
					for ( Split s : entryLaps ) {
						s.alignedLap = alignment;
					}
				} else {
					// Both fenceposts hold several laps; this should not happen.
					Log.e( "OnDeck", "ALGORITHM INVARIANT BROKE!" );
				}

				// Advance both timelines where possible.
				if (entryLap < entrySplits.size()) {
					entryLap++;
					progressMade = true;
				}
				if (currentLap < currentSplits.size()) {
					currentLap++;
					progressMade = true;
				}

				// Wipe out the fencepost for the next iteration.
				currentLaps.clear();
				entryLaps.clear();

				// Reset fenceposts.
				e = entrySplits.get(entryLap-1);
				entryLaps.add(e);
				c = currentSplits.get(currentLap-1);
				currentLaps.add(c);
			} else if ( e.absTime < c.absTime && currentLaps.size() == 1 && entryLap < entrySplits.size() ) {
				// The entry timeline is lagging; advance it while the current one has a single fencepost lap.
				entryLap++;
				e = entrySplits.get(entryLap-1);
				entryLaps.add(e);
				progressMade = true;
			} else if ( entryLaps.size() == 1 && currentLap < currentSplits.size() ) {
				// Advance the current timeline
				currentLap++;
				c = currentSplits.get(currentLap-1);
				currentLaps.add(c);
				progressMade = true;
			}
		}
	}

	public double newVsOldDelta(int newLapNumber) {
		double out;
		if (newLapNumber > currentSplits.size() ) {
			out = UnknownSplitDelta;
		} else {
			// First align all of the lap times
			alignSplits();

			// Now find the alignment timeline number for the current lap
			Split c = currentSplits.get(newLapNumber-1);
			int desiredAlignmentNumber = c.alignedLap; 

			// If the next lap shares this alignment, the group of laps is not complete yet.
			if ( currentSplits.size() > newLapNumber ) {
				Split Tc = currentSplits.get(newLapNumber);
				if ( Tc.alignedLap == desiredAlignmentNumber ) {
					return UnknownSplitDelta;
				}
			}

			if ( desiredAlignmentNumber == 0 ) {
				// Should NEVER hit this case. This means something went wrong in the algorithm.
				out = UnknownSplitDelta;
			} else {
				int entryLapTime = 0;
				int currentLapTime = 0;

				// Sum all entry laps with this alignment
				for ( Split s : entrySplits ) {
					if (s.alignedLap == desiredAlignmentNumber ) {
						entryLapTime += s.lapTime;
					}
				}

				// Sum all current laps with this alignment
				for ( Split s : currentSplits ) {
					if (s.alignedLap == desiredAlignmentNumber ) {
						currentLapTime += s.lapTime;
					}
				}

				// This should never happen above, but here if we do, double check.
				if (entryLapTime == 0 || currentLapTime == 0) {
					out = UnknownSplitDelta;
				} else {
					// Positive values mean the current race is slower than the entry for that
					// aligned group.
					int deltaHS = currentLapTime - entryLapTime;
					// Convert hundredths to seconds.
					out = deltaHS / 100.0;
				}
			}
		}

		return out;
	}

	public double entrySplitForLap(int lap) {
		double out;
		if (lap > currentSplits.size() ) {
			out = UnknownSplitDelta;
		} else {
			alignSplits();

			// Now find the alignment timeline number for the current lap
			Split c = currentSplits.get(lap-1);
			int desiredAlignmentNumber = c.alignedLap; 

			if ( desiredAlignmentNumber == 0 || entrySplits.size() < 1 ) {
				out = UnknownSplitDelta;
			} else {
				int entryLapTime = 0;

				for ( Split s : entrySplits ) {
					if (s.alignedLap == desiredAlignmentNumber ) {
						entryLapTime += s.lapTime;
					}
				}

				out = entryLapTime / 100.0;
			}
		}
		return out;		
	}

	public ArrayList<Split> getCurrentSplits() {
		return currentSplits;
	}

	public void setCurrentSplits(ArrayList<Split> currentSplits) {
		this.currentSplits = currentSplits;
	}

	public boolean isRaceInProgress() {
		return raceInProgress;
	}

	public void setRaceInProgress(boolean raceInProgress) {
		this.raceInProgress = raceInProgress;
	}

}
