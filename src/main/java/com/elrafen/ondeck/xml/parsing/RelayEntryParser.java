/*
 * Handles relayentry elements inside an event by loading the entry by dbid. A new entry is
 * attached to the parent EventParser's current event and flagged as a relay. An existing entry has
 * all its relay team members deleted, so the RelayTeamMemberParser child rebuilds the list from
 * the incoming elements. The entry is saved at the start tag and again at the end tag.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.RelayTeamMember;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.ArrayList;
import java.util.HashMap;

public class RelayEntryParser extends AttrElementParser {
	EventEntry currentEntry;
	POM em;

	public RelayEntryParser(POM em) {
		super(false,"relayentry", BodyText.EMPTY, new AttrElementParser[] { 
				new RelayTeamMemberParser(em), 
		});
		this.em = em;
	}

	public void startTag(String elementName, HashMap<String, String> attr) {
		currentEntry = new EventEntry(null, false);
		// A missing dbid defaults to -1 here, not Integer.MIN_VALUE.
		int dbid = intAttribute(attr,"dbid",-1);
		
		boolean found = em.findAny(currentEntry, EventEntry.DBID,dbid);
		currentEntry.fillFromAttributes(em, attr);
		if (!found) {
			currentEntry.event.set( ((EventParser) parent).currentEvent);
			currentEntry.isRelay.set(true);
			
		} else {
			// flush relay team members
			ArrayList<RelayTeamMember> rtms = em.getAll(DB.relay_team_member, 
					new MatchCriteria[] { 
				DB.relay_team_member.entry.equalCriteria(currentEntry.id.get())
				}, 
					null);
			for (RelayTeamMember m: rtms) em.delete(m);
		}
		
		
		// A missing team name is stored as "Z".
		currentEntry.relayTeamName.set(stringAttribute(attr,"name","Z"));
		currentEntry.markClean();
		// Saving here, before any child element is parsed, lets the team member parser read the
		// entry's id.
		em.save(currentEntry);
	}
	
	public void endTag(String elementName) {	
		currentEntry.markClean();
		em.save(currentEntry);
	}
	
}
