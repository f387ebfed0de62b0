/*
 * Stores touchpad check-ins, each tied to an existing touchpad meet found through the meetID
 * attribute. The current check-in is kept so the nested TouchpadCheckinPresentParser can attach
 * present records to it. When the meet is missing, the current check-in is cleared and the nested
 * records are skipped.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadCheckinParser extends AttrElementParser
{
	private static String tagName = "touchpadcheckin";

	/**
	 * Null after a check-in whose meet was not found; the child parser reads it through
	 * getCurrentCheckin.
	 */
	private TouchpadCheckin checkin;
	private POM pom;


	public TouchpadCheckinParser(POM pom)
	{
		super(false, tagName, BodyText.EMPTY, new AttrElementParser[]
		{
			new TouchpadCheckinPresentParser(pom)
		});
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals(tagName))
		{
			log.severe("Skipping: TouchpadCheckin parser asked to parse " + elementName);
		}
		else
		{
			checkin = new TouchpadCheckin(null, false);
			long dbid = longAttribute(attributes, "dbid", Long.MIN_VALUE);
			// The attribute name "meetID" is matched case-sensitively; without it, the lookup uses
			// Long.MIN_VALUE.
			long meetID = longAttribute(attributes, "meetID", Long.MIN_VALUE);

			TouchpadMeet m = new TouchpadMeet();
			if (pom.findAny(m, TouchpadMeet.DBID, meetID) == false)
			{
				log.severe("Touchpad checkin invalid. No such meet");
				// Clearing it keeps the check-in from a previous element from receiving this
				// element's present records.
				checkin = null;
			}
			else
			{
				pom.findAny(checkin, TouchpadCheckin.DBID, dbid);
				checkin.fillFromAttributes(pom, attributes);
				// The meet link is set after fillFromAttributes, so the looked-up meet is the one
				// that gets saved.
				checkin.meet.set(m);
				checkin.markClean();
				pom.save(checkin);
			}
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}


	public TouchpadCheckin getCurrentCheckin()
	{
		return checkin;
	}
}
