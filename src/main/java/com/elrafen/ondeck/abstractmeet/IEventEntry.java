/*
 * One entry in an event, a swimmer or relay team placed in a heat and lane. Related objects such
 * as the event, meet entry, swimmer and results are fetched through a POM argument, while heat,
 * lane, entry time, splits and the timing flag are read directly. Heat, lane and the timing flag
 * can also be set.
 */
package com.elrafen.ondeck.abstractmeet;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.EventEntry;

import java.util.ArrayList;

public interface IEventEntry
{
	public IEvent getEvent(POM pom);
	public EventEntry getMeetEntry(POM pom);
	public boolean hasResults(POM pom);
	public boolean isForMyTeam(long myTeamID, POM pom);
	public int getRaceHeat();
	public int getHeat();
	public int getLane();
	public boolean getIsRelay(POM pom);
	public boolean getTimeThisSwimmer();
	public int getEntryTime();
	public ISwimmer swimmerForLap(int lapNumber, int lapCount, POM pom);
	public ISwimmer getSwimmer(POM pom);
	public ArrayList<IResult> getResults(POM pom);
	public String getRelayTeamName();
	public int[] getEntrySplits();
	public long getPK();
	public long getSwimmerID();
	public void setTimeThisSwimmer(boolean timeThisSwimmer);
	public void setHeat(int heat);
	public void setLane(int lane);
}
