/*
 * Creates or updates EventEntry records from individualentry elements, linking new ones to the
 * enclosing EventParser's currentEvent.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

/**
 * Handles individual entry elements inside an event.
 */
public class IndividualEntryParser extends AttrElementParser {
	POM em;

	public IndividualEntryParser(POM em) {
		super(false, "individualentry", BodyText.EMPTY, new AttrElementParser[] {});
		this.em = em;
	}
	
	private EventEntry entry;

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		entry = new EventEntry(null, false);
		int dbid = intAttribute(attr, "dbid", -1);
		boolean idplaced = em.findAny(entry, EventEntry.DBID, dbid);
		entry.fillFromAttributes(em, attr);
		// Entries already stored keep their isRelay and event. New ones are marked non-relay, and
		// the cast needs the parent to be an EventParser or it throws.
		if(!idplaced) {
			entry.isRelay.set(false);
			entry.event.set(((EventParser)parent).currentEvent);
		}
		em.save(entry);
	}

	@Override
	public void endTag(String name) {
		entry.markClean();
		em.save(entry);
	}
}
