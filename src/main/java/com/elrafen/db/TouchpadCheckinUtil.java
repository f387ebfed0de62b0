/*
 * Syncs entry selection with a check-in's stored presence records, and deletes presence records.
 * setCurrentSelection maps each stored record by entry DBID. It then either selects every entry
 * when none is recorded, or selects only the recorded ones and returns their records.
 * removeEntriesPresent deletes only records that are found again by id.
 */
package com.elrafen.db;

import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadCheckinPresent;
import com.elrafen.ondeck.db.entities.TouchpadEntry;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;

public class TouchpadCheckinUtil {

	public static ArrayList<TouchpadCheckinPresent> setCurrentSelection(POM pom, ArrayList<TouchpadEntry> entries, TouchpadCheckin checkin) {
		ArrayList<TouchpadCheckinPresent> present = checkin.entriesPresent.get(pom);
		TLongObjectHashMap<TouchpadCheckinPresent> entryPresentMap = new TLongObjectHashMap<>();
		ArrayList<TouchpadCheckinPresent> rv = new ArrayList<>();
		boolean alreadyCheckedIn = false;
		
		for(TouchpadCheckinPresent p : present) {
			// Each record is reloaded by id into a fresh object; records not found are left out of
			// the map.
			TouchpadCheckinPresent cp = new TouchpadCheckinPresent(null, false);
			if(pom.findAny(cp, TouchpadCheckinPresent.ID, p.id.get()))
				entryPresentMap.put(p.entryDBID.get(), cp);
		}
		
		for(TouchpadEntry e : entries) {
			// One match is enough to treat the whole list as already checked in.
			if(entryPresentMap.containsKey(e.dbid.get())) {
				alreadyCheckedIn  = true;
				break;
			}
		}
		
		for(TouchpadEntry e: entries) {
			// With no prior check-in, all entries default to selected and the returned list stays
			// empty.
			if(!alreadyCheckedIn)
				e.setSelected(true);
			else {
				TouchpadCheckinPresent ep = entryPresentMap.get(e.dbid.get());
				if(ep != null) 
					rv.add(ep);
				// Example: entries 5 and 7 with a record only for 5 select 5, deselect 7, and
				// return 5's record.
				e.setSelected(ep!= null);
			}
		}
		
		return rv;
	}
	
	public static void removeEntriesPresent(POM pom, ArrayList<TouchpadCheckinPresent> checkinPresentSet) {
		for(TouchpadCheckinPresent c : checkinPresentSet) {
			if(pom.findAny(c, TouchpadCheckinPresent.ID, c.id.get())) {
				pom.delete(c);
			}
		}
	}
}
