/*
 * Stores touchpad events for either the individual or the relay tag. Each event is filled from its
 * attributes, linked to a local touchpad meet when a meetid attribute names one, and given a relay
 * flag derived from the tag name. Events are saved even without a matching meet.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadEventParser extends AttrElementParser
{

	protected TouchpadEvent tpEvent;
	private POM pom;
	private String tagName;
	/**
	 * True only for the "touchpadrelayevent" instance, and false otherwise through the field
	 * default.
	 */
	private boolean isRelay;


	public TouchpadEventParser(POM pom, String tagName)
	{
		super(false, tagName, BodyText.EMPTY, null);
		this.pom = pom;
		this.tagName = tagName;
		
		if (tagName.equals("touchpadrelayevent"))
			isRelay = true;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (elementName.equals(tagName) == false)
		{
			log.severe("Skipping: TouchpadEvent parser asked to parse " + elementName);
		}
		else
		{
			tpEvent = new TouchpadEvent();

			int dbid = intAttribute(attributes, "dbid", Integer.MIN_VALUE);
			pom.findAny(tpEvent, TouchpadEvent.DBID, dbid);
			tpEvent.fillFromAttributes(pom, attributes);
			
			String meetID = attributes.get("meetid");
			if (meetID != null && meetID.length() > 0)
			{
				// Long.valueOf throws NumberFormatException for a non-numeric meetid.
				long mID = Long.valueOf(meetID);
				TouchpadMeet meet = new TouchpadMeet();
				// An unknown meet is skipped without logging, and the event is still saved.
				if (pom.findAny(meet, TouchpadMeet.DBID, mID))
					tpEvent.meet.set(meet);
			}
			
			// Set after fillFromAttributes, so the tag name rather than any attribute decides the
			// relay flag.
			tpEvent.relay.set(isRelay);
			pom.save(tpEvent);
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
