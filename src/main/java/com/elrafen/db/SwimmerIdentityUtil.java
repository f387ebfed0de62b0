/*
 * Finds a swimmer's entries in the events of one meet and orders them with individual-event
 * entries before relay entries. It loads the meet's events to collect their ids, queries the
 * entries that match both the swimmer and that id set, then resolves each entry's event to split
 * on its relay flag.
 */
package com.elrafen.db;

import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.db.entities.TouchpadMeet;

import java.util.ArrayList;

public class SwimmerIdentityUtil {
	public static ArrayList<TouchpadEntry> entriesForMeet(POM pom, SwimmerIdentity swimmer, TouchpadMeet meet)
	{
		ArrayList<TouchpadEvent> events = meet.events.get(pom);
		long[] eventIDs = new long[events.size()];
		for(int i=0; i<events.size(); i++)
			eventIDs[i] = events.get(i).id.get();
		ArrayList<TouchpadEntry> allEntries = pom.getAll(new TouchpadEntry(), 
				new MatchCriteria[]{DB.touchpad_entry.swimmer.equalCriteria(swimmer.id.get()),
									DB.touchpad_entry.event.subsetCriteria(eventIDs)},
									null);
		ArrayList<TouchpadEntry> relayEvs= new ArrayList<>(), indEvs=new ArrayList<>();
		ArrayList<TouchpadEntry> rv = new ArrayList<>();
		
		// Each entry's event is loaded through pom to read its relay flag; within each group,
		// order follows the query's result order.
		for(TouchpadEntry e:allEntries) {
			TouchpadEvent ev = e.event.get(pom);
			if(ev.relay.get())
				relayEvs.add(e);
			else
				indEvs.add(e);
		}
		
		rv.addAll(indEvs);
		rv.addAll(relayEvs);
		return rv;
	}
}
