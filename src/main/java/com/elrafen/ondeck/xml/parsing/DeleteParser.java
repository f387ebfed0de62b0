/*
 * Deletes stored records named by delete elements. The entity attribute picks a locator from a
 * static table of entity kinds that share a table and need an extra criteria to find the row. Any
 * other entity name goes straight to em.delete with the dbid. All the work happens in startTag,
 * and endTag does nothing.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class DeleteParser extends AttrElementParser {
	/**
	 * Keys are matched exactly against the entity attribute value, which is not lower-cased. So an
	 * entity written as relayentry does not find the RelayEntry locator and falls through to the
	 * generic delete.
	 */
	private static final HashMap<String,ManagedRemoteObjectLocator> locators = new HashMap<String,ManagedRemoteObjectLocator>();
	
	// Entities that share a table and are told apart by a criteria on themselves or their parent event.
	static {
		locators.put("TouchpadIndEvent", 
				new ManagedRemoteObjectLocator<>("TouchpadIndEvent", new TouchpadEvent(), null, DB.touchpad_event.relay.equalCriteria(false)));
		locators.put("TouchpadRelayEvent",
				new ManagedRemoteObjectLocator<>("TouchpadRelayEvent", new TouchpadEvent(), null, DB.touchpad_event.relay.equalCriteria(true)));
		locators.put("TouchpadIndEntry",
				new ManagedRemoteObjectLocator<>("TouchpadIndEntry", new TouchpadEntry(), DB.touchpad_entry.event, DB.touchpad_event.relay.equalCriteria(false)));
		locators.put("TouchpadRelayEntry", 
				new ManagedRemoteObjectLocator<>("TouchpadRelayEntry", new TouchpadEntry(), DB.touchpad_entry.event, DB.touchpad_event.relay.equalCriteria(true)));
		locators.put("IndividualEntry",
				new ManagedRemoteObjectLocator<>("IndividualEntry", new EventEntry(null, false), DB.event_entry.event, DB.event.isRelay.equalCriteria(false)));
		locators.put("RelayEntry",
				new ManagedRemoteObjectLocator<>("RelayEntry", new EventEntry(null, false), DB.event_entry.event, DB.event.isRelay.equalCriteria(true)));
	}
	
	POM em;

	public DeleteParser(POM em) {
		super(false, "delete", BodyText.EMPTY, new AttrElementParser[] {});
		this.em = em;
	}
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("delete")) {
			Log.e("OnDeck", "Skipping: DELETE parser asked to parse " + name);
			return;
		}
		
		String entity = stringAttribute(attr, "entity", "");
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		ManagedRemoteObjectLocator entryLoc = locators.get(entity);
		if(entryLoc != null) {
			// For example, entity RelayEntry with dbid 42 uses the EventEntry prototype with
			// DB.event.isRelay required to be true. A null result means no matching row, and
			// nothing is deleted or logged.
			ManagedRemoteObject mo = entryLoc.getObject(em, entity, dbid);
			if(mo != null) {
				log.fine("Deleting "+entity+" with id "+mo.id.get());
				em.delete(mo);
			}
		} else {
			log.fine("Deleting "+entity+" with dbid "+dbid);
			// em.delete reports failure by returning false, which is only logged, and parsing
			// carries on.
			if(!em.delete(entity, dbid)) {
				log.severe("Error doing delete of "+entity+"with dbid "+dbid);
			}
		}
	}
	@Override
	public void endTag(String name) {
	}
}
