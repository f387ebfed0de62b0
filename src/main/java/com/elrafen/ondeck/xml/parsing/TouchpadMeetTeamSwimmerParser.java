/*
 * Stores "touchpadmeetteamswimmer" records nested inside a touchpad meet element, linking each one
 * to the meet its parent parser just saved. When the parent skipped its meet, the nested records
 * are ignored.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.db.entities.TouchpadMeetTeamSwimmer;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadMeetTeamSwimmerParser extends AttrElementParser
{

	/**
	 * Holds the most recently stored record and is replaced on each accepted element.
	 */
	private TouchpadMeetTeamSwimmer mts;
	private POM pom;


	public TouchpadMeetTeamSwimmerParser(POM pom)
	{
		super(false, "TouchpadMeetTeamSwimmer", BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals("touchpadmeetteamswimmer"))
		{
			log.severe("Skipping: MeetTeamSwimmer parser asked to parse " + elementName);
		}
		else
		{
			// Precondition: the parent must be a TouchpadMeetParser, as that parser's constructor
			// arranges; otherwise this cast throws.
			TouchpadMeetParser p = (TouchpadMeetParser) parent;
			TouchpadMeet meet = p.getCurrentMeet();

			if (meet != null)
			{
				mts = new TouchpadMeetTeamSwimmer();

				// With no dbid attribute, the lookup is made with Integer.MIN_VALUE.
				int dbid = intAttribute(attributes, "dbid", Integer.MIN_VALUE);
				pom.findAny(mts, TouchpadMeetTeamSwimmer.DBID, dbid);
				mts.fillFromAttributes(pom, attributes);
				// The meet link is set after filling, so the enclosing meet takes precedence over
				// the attributes.
				mts.meet.set(meet);
				pom.save(mts);
			}
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
