/*
 * Times a race heat by heat with one Stopwatch per lane timer, and saves each timed swimmer's
 * result. The constructor sorts every entry with the race comparator. advanceToNextHeat resets all
 * watches and fills activeEntries with the entries of the next higher heat, so timer i pairs
 * watches[i] with activeEntries[i]. Until it has run, most per-timer queries return empty, null or
 * 0. synchroStart starts the heat's watches together, and lap and stop record which timer was
 * touched last so undo can roll back that watch or all of them. saveHeatResults turns each active
 * timer's splits and elapsed time into an UnofficialResult.
 */
package com.elrafen.ondeck.activities.meetentry.racetimer;

import android.util.Log;

import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.Stopwatch;
import com.elrafen.ondeck.widget.ProgrammedLapLengthSelector;
import com.elrafen.ondeckparent.Dependencies;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SequenceTimer {

	private ArrayList<Stopwatch> watches;
	private ArrayList<IEventEntry> activeEntries;
	/**
	 * Kept sorted by the race comparator; a TreeSet keeps only one of any entries that compare
	 * equal.
	 */
	private TreeSet<IEventEntry> entriesToTime;
	private ProgrammedLapLengthSelector lapSelector;
	private POM em;
	/**
	 * Starts at -10, so the first advance picks the lowest heat above -10.
	 */
	int currentHeat;
	/**
	 * Sentinel for "no later heat found" in the heat searches, so a heat numbered 10000 or higher
	 * is never selected.
	 */
	private static final int unreasonablyLargeHeat = 10000;
	/**
	 * Timer last lapped or stopped; -1 after construction or synchroStart, which makes undo roll
	 * back every watch.
	 */
	int lastTimer;

	public SequenceTimer(int ntimers, ArrayList<IEventEntry> entries, ProgrammedLapLengthSelector selector, POM em, I18N i18n)
	{
		this.em = em;
		lapSelector = selector;
		watches = new ArrayList<Stopwatch>(ntimers);

		for(int i = 0; i < ntimers; ++i) {
			Stopwatch watch = new Stopwatch();
			watches.add(watch);
		}
		entriesToTime = new TreeSet<IEventEntry>(EventEntryUtil.getRaceComparator(DB.event_entry, em, i18n));
		entriesToTime.addAll(entries);
		currentHeat = -10;
		activeEntries = new ArrayList<IEventEntry>();

		lastTimer = -1;

	}

	/**
	 * Timers are numbered 0 .. N, where N is the last lane (# lanes - 1)
	 * @param timer - timer
	 * @return the list of Splits timed by the specified watch
	 */
	public ArrayList<Split> splitsForTimer(int timer)
	{
		// Bounded by this heat's entries rather than the watch count, so spare lanes report no
		// splits.
		if(timer >= activeEntries.size())
			return new ArrayList<Split>();

		Stopwatch watch = watches.get(timer);
		ArrayList<Split> splits = watch.getSplits();

		return splits;
	}


	/**
	 * Timers are numbered 0 .. N, where N is the last lane (# lanes - 1)
	 * @param timer - timer
	 * @return the current value, as hundreths of a second, of the specified watch
	 */

	public int hundrethsValueOfTimer(int timer)
	{
		return timer >= watches.size() ? 0 : watches.get(timer).getElapsedTimeHundreths();
	}


	/**
	 * Timers are numbered 0 .. N, where N is the last lane (# lanes - 1)
	 * @param timer - timer
	 * @return true if the specified watch is running, else false
	 */

	public boolean isRunning(int timer)
	{

		return timer >= watches.size() ? false : watches.get(timer).isRunning();
	}


	/**
	 * Timers are numbered 0 .. N, where N is the last lane (# lanes - 1)
	 * @param timer - timer
	 * @return the swimmer who ended the last lap (i.e., is next to swim) for the specified timer
	 */

	public ISwimmer swimmerForTimer(int timer)
	{

		if(timer >= activeEntries.size())
			return null;
		
		Stopwatch watch = watches.get(timer);
		IEventEntry entry = activeEntries.get(timer);
		// The entry decides which swimmer covers the watch's current lap, given the total lap
		// count from nlaps.
		return entry.swimmerForLap(watch.getCurrentLap(), nlaps(), em);

	}

	public int numberOfTimersThisHeat()
	{
		return activeEntries.size();
	}

	public IEventEntry eventEntryForTimer(int timer)
	{
		// Example: with 3 active entries, timer 3 gives 3 < 4, so the result is null.
		return activeEntries.size() < timer + 1 ? null : activeEntries.get(timer);
	}

	public int laneForTimer(int timer)
	{
		// Has no bounds check, so a timer past the active entries throws.
		IEventEntry entry = activeEntries.get(timer);

		return entry.getLane();

	}

	public int lapNumberForTimer(int timer) {

		int ret = 1;

		if(timer < watches.size()) {
			Stopwatch watch = watches.get(timer);
			// A running watch is on lap splits+1 (2 splits gives lap 3); a stopped one reports its
			// last lap, with a minimum of 1.
			if (watch.isRunning())
				ret = watch.getSplits().size() + 1;
			else
				ret = watch.getSplits().size() == 0 ? 1 : watch.getSplits().size();
		}

		return ret;

	}


	public void lap(int timer)
	{

		if(timer < watches.size()) {
			lastTimer = timer;
			Stopwatch watch = watches.get(timer);
			int nlaps = nlaps();
			// When the lap count is known, the touch that would finish the final lap stops the
			// watch instead: for a distance of 100 and a lap length of 25 there are 4 laps, so the
			// touch after 3 splits stops it. With nlaps 0 every touch is a lap until stop is
			// called.
			if(nlaps > 0 && watch.getSplits().size() == nlaps - 1)
				watch.stop();
			else
				watch.lap();
		}

	}

	public void stop(int timer)
	{
		
		if(timer < watches.size()) {
			lastTimer = timer;
			watches.get(timer).stop();
		}

	}


	/**
	 * Does not change lastTimer.
	 */
	public void undoTimer(int timer)
	{

		if(timer < watches.size()) {
			watches.get(timer).undo();
		}

	}


	public boolean advanceToNextHeat()
	{
		boolean hasHeat = false;
		// With nothing to time, returns false and leaves the watches as they are.
		if(entriesToTime.size() != 0) {
			if(numberOfTimersStillRunning() > 0) {
				Log.w("OnDeck","WARNING: Advanced sequence timer without stopping all watches!");
			}
			// Every watch is reset, including spare lanes, and the previous heat's entries stop
			// being flagged as timed.
			for(Stopwatch watch : watches) {
				watch.reset();
			}

			for(IEventEntry entry : activeEntries) {
				entry.setTimeThisSwimmer(false);
			}

			activeEntries.clear();

			int lowestHeat = unreasonablyLargeHeat;

			// Finds the smallest heat above the current one; with currentHeat 2 and heats
			// {1,2,4,5} it picks 4.
			for(IEventEntry entry : entriesToTime) {
				int heat = entry.getRaceHeat();
				if(heat > currentHeat && heat < lowestHeat) {
					lowestHeat = heat;
				}
			}

			// On this path the watches are already reset and activeEntries cleared, while
			// currentHeat keeps its old value.
			if(lowestHeat == unreasonablyLargeHeat)
				return false;

			currentHeat = lowestHeat;

			// Entries are added in comparator order, which decides which timer each swimmer gets;
			// any beyond the watch count are dropped.
			for(IEventEntry entry : entriesToTime) {
				if(entry.getRaceHeat() != currentHeat)
					continue;

				if(activeEntries.size() == watches.size()) {
					Log.w("OnDeck",String.format("WARNING: too many swimmers to time in heat %d (max %d). Skipping the extras",currentHeat,watches.size()));
					break;
				}

				activeEntries.add(entry);
			}
			hasHeat = true;
		}

		return hasHeat;
		
		

	}


	public int currentHeat()
	{
		return currentHeat;
	}

	public IEvent getCurrentEvent()
	{
		// The event is taken from the first entry in comparator order.
		return entriesToTime.size() == 0 ? null : entriesToTime.first().getEvent(em);
	}




	public int numberOfTimersStillRunning()
	{
		int count = 0;
		// Only this heat's timers are counted.
		int cnt = activeEntries.size();
		for(int i = 0; i < cnt; ++i) {
			if(watches.get(i).isRunning()) {
				++count;
			}
		}
		return count;
	}

	public void synchroStart() {
		
		int ntimer = numberOfTimersThisHeat();
		// Starts only as many watches as there are active entries.
		for(int i = 0; i < ntimer; ++i) {
			watches.get(i).startTiming();
		}
		
		lastTimer = -1;

	}


	public int nlaps()
	{
		int nlaps = 0;
		// Needs at least one active entry, and timer 0's event sets the lap count for every timer.
		IEvent e = activeEntries.get(0).getEvent(em);

		if(lapSelector.getLapLength() == 0)
			nlaps = 0;
		else
			nlaps = e.getDistance() / lapSelector.getLapLength();
		return nlaps;

	}

	public boolean hasNextHeat()
	{

		// Same search as advanceToNextHeat, without its side effects.
		if(entriesToTime.size() == 0)
			return false;

		int lowestHeat = unreasonablyLargeHeat;

		for(IEventEntry entry : entriesToTime) {
			int heat = entry.getRaceHeat();
			if(heat > currentHeat && heat < lowestHeat) {
				lowestHeat = heat;
			}
		}


		return lowestHeat != unreasonablyLargeHeat;

	}

	public void undo() {

		// After a synchro start, or before any lap or stop, every watch is undone.
		if(lastTimer == -1) {
			for(Stopwatch watch : watches) {
				watch.undo();
			}
		}
		else {
			watches.get(lastTimer).undo();
			
		}
		
		

	}
	
	private static final Logger log = Logger.getLogger("OnDeck");
	/**
	 * Saves with postedOnFacebook false.
	 */
	public void saveHeatResults(File temporaryVoiceNoteFile){
		saveHeatResults(temporaryVoiceNoteFile, false);
	}
	/**
	 * This method saves the results to the db from touchpad timing. Save a result for every swimmer in the heat.
	 */
	public void saveHeatResults(File temporaryVoiceNoteFile, boolean postedOnFacebook) {

		int n = numberOfTimersThisHeat();
		Meet meet = null;
		for(int i = 0; i < n; ++i) {

			ArrayList<Split> times;

			EventEntry entry = eventEntryForTimer(i).getMeetEntry(em);
			Member member;
			// A relay takes the member for lap 1 with a lap count of 0. Other entries take the
			// swimmer found by swimmerForTimer for the timer's current lap.
			if(entry.isRelay.get())
				member = entry.swimmerForLap(1, 0, em).getElraFenMember(em);
			else
				member = swimmerForTimer(i).getElraFenMember(em);
			
			// Skips this timer with a log instead of saving a result that has no swimmer.
			if(member == null || entry == null){
				// totally shouldn't happen and would indicate some kind of
				// data corruption where DB entries aren't linked correctly.
				log.severe("Unable to find ElraFen member/entry for heat result. It therefore cannot be saved.");
				continue;
			}
			times = splitsForTimer(i);

			UnofficialResult result;
			if (Dependencies.isParent.make()) result = new UnofficialResult(null, false);
			else result = new UnofficialResult(em, true);

			Event event = entry.event.get(em);
			// A missing event ends the whole save, so later timers in the heat get no result.
			if (event == null){
				log.log(Level.FINE, "Missing Event (Touchpad?) for entry: " + entry);
				return;
			}
			// The meet is looked up once, from the first saved timer's event, and reused.
			if (meet == null)
				meet = event.meet.get(em);

			result.isRelay.set(event.isRelay.get());
			result.entry.set(entry);
			result.course.set(event.course.get());
			// The recorded time is now, clamped to the meet's start and end dates.
			result.datetimeRecorded.set(DateUtil.getClampedDate(new Date(), meet.startDate.get(), meet.endDate.get()));
			result.distance.set(event.distance.get());
			result.postedOnFacebook.set(postedOnFacebook);

			// Each Split is stored as its plain lap time, one int per split.
			int[] plainSplits = new int[times.size()];
			int idx = 0;
			for (Split split : times)
				plainSplits[idx++] = split.getLapTime();
			result.splits.set(plainSplits);
			result.stroke.set(event.stroke.get());
			result.swimmer.set(member);
			result.time.set(hundrethsValueOfTimer(i));
			

			// The parent build saves with dbid 0, which ResultsAdapter's delete treats as
			// local-only and removes at once.
			if (Dependencies.isParent.make()){
				result.markClean();
				result.dbid.set(0l);
			}

			em.save(result);
		}

	}

	public ProgrammedLapLengthSelector getLapSelector() {
		return lapSelector;
	}

	public void setLapSelector(ProgrammedLapLengthSelector lapSelector) {
		this.lapSelector = lapSelector;
	}



}
