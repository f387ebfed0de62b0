/*
 * Creates or updates Event records from event elements nested under a meet. It hands
 * individualentry and relayentry subelements to their own parsers, which read currentEvent through
 * their parent link.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class EventParser extends AttrElementParser {
	public EventParser(POM em) {
		super(false, "event", BodyText.EMPTY, new AttrElementParser[] { 
				new IndividualEntryParser(em),
				new RelayEntryParser(em) } );
		this.em = em;
	}
	
	POM em;
	Event currentEvent=null;
	
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("event")) {
			Log.e("OnDeck", "Skipping: Event parser asked to parse " + name);
			return;
		}
		currentEvent = new Event();
		int dbid = intAttribute(attr, "dbid", -1);
		boolean idplaced = em.findAny(currentEvent, Event.DBID, dbid);
		currentEvent.fillFromAttributes(em, attr);
		// Only new events get the enclosing meet. The cast throws ClassCastException unless this
		// parser is registered under a MeetParser.
		if(!idplaced) // new events belong to the enclosing meet
			currentEvent.meet.set(((MeetParser)parent).currentMeet);
		// Saved at the start tag so the entry parsers can link to the event before endTag saves it
		// again.
		em.save(currentEvent);
	}
	
	@Override
	public void endTag(String name) {
		em.save(currentEvent);
	}
}
