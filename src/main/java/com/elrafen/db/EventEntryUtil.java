/*
 * Turns stored entry data into race-ready values: split lists built through Split, the laps of an
 * earlier result, a competitor's display name, and a race-order comparison that follows
 * EventEntry.compareInRaceOrder on raw numbers.
 */
package com.elrafen.db;

import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeckparent.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Race order, splits and competitor names of event entries.
 */
public class EventEntryUtil {
	/**
	 * Stands for no entry time when entries are ordered, as in EventEntry.compareInRaceOrder.
	 */
	private static final int NO_TIME = 99999999;

	/**
	 * The entry's own splits, as laps ending at the entry time.
	 */
	public static ArrayList<Split> getOfficialSplits(int[] splits, int entryTime) {
		// A null splits array is read as no splits.
		return Split.makeSplitsFromValues(Split.convertSplitValuesToLapTimes(splits == null ? new int[0] : splits, entryTime));
	}

	/**
	 * The laps of the latest result recorded for the entry before the given one (before now when
	 * result is null), or none.
	 */
	public static ArrayList<Split> getUnofficialSplits(POM pom, IEventEntry entry, IResult result) {
		IResult previous = null;
		for (IResult r : entry.getResults(pom)) {
			// Skips the given result and, when one is given, every result not strictly earlier;
			// with null, every result is a candidate.
			if (r == result || (result != null && !isBefore(r, result)))
				continue;
			// Keeps the latest of the candidates.
			if (previous == null || isBefore(previous, r))
				previous = r;
		}
		return previous == null ? new ArrayList<Split>() : getOfficialSplits(previous.getSplits(), previous.getTime());
	}

	private static boolean isBefore(IResult a, IResult b) {
		// A missing recorded time on either side is never before.
		return a.getDatetimeRecorded() != null && b.getDatetimeRecorded() != null
				&& a.getDatetimeRecorded().before(b.getDatetimeRecorded());
	}

	/**
	 * The relay team's name for a relay, else the swimmer's full name.
	 */
	public static String getCompetitorName(POM pom, IEventEntry entry, I18N i18n) {
		// The relay team name fills the format of R.string.relayTeamName.
		if (entry.getIsRelay(pom))
			return String.format(i18n.getString(R.string.relayTeamName), entry.getRelayTeamName());
		ISwimmer swimmer = entry.getSwimmer(pom);
		return swimmer == null ? i18n.getUnknown() : swimmer.getFullName();
	}

	/**
	 * Race order from stored values, by the rules of EventEntry.compareInRaceOrder: heat (0 or
	 * none is unassigned and -1 not swimming, both after every real heat), then lane, then entry
	 * time with the larger first (0 is no time, the largest), then name.
	 */
	public static int compare(int heatA, int laneA, int timeA, String nameA, int heatB, int laneB, int timeB, String nameB) {
		int ha = raceHeat(heatA);
		int hb = raceHeat(heatB);
		// Heats compare by subtraction; e.g. heat 2 against heat 5 gives -3, so heat 2 comes
		// first.
		if (ha != hb)
			return ha - hb;
		if (laneA != laneB)
			return laneA - laneB;
		// With equal heat and lane, times 3000 and 2800 give -1, so the slower entry comes first;
		// a 0 time becomes NO_TIME and comes before any real time.
		int ta = timeA == 0 ? NO_TIME : timeA;
		int tb = timeB == 0 ? NO_TIME : timeB;
		if (ta == tb)
			return nameA.compareTo(nameB);
		return ta - tb > 0 ? -1 : 1;
	}

	private static int raceHeat(int heat) {
		// Integer.MIN_VALUE counts as no heat, like 0.
		if (heat == 0 || heat == Integer.MIN_VALUE)
			return EventEntry.TUUnassignedHeat;
		return heat == -1 ? EventEntry.TUNotSwimmingHeat : heat;
	}

	/**
	 * EventEntry.compareInRaceOrder as a Comparator.
	 */
	public static Comparator<IEventEntry> getRaceComparator(EventEntry template, final POM pom, final I18N i18n) {
		return new Comparator<IEventEntry>() {
			@Override
			public int compare(IEventEntry a, IEventEntry b) {
				return EventEntry.compareInRaceOrder(pom, i18n, a, b);
			}
		};
	}
}
