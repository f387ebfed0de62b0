/*
 * Stores touchpad meets that reference an existing local Meet through meetEntryMeetID, optionally
 * linking a host touchpad team. The current meet is exposed to the nested
 * TouchpadMeetTeamSwimmerParser. A meet without its Meet is skipped, and the current meet is set
 * to null so its nested swimmers are dropped too. Each end tag clears the POM's DBID cache.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.db.entities.TouchpadTeam;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadMeetParser extends AttrElementParser
{

	/**
	 * Null after a skipped meet; the child parser reads it through getCurrentMeet.
	 */
	private TouchpadMeet m;
	private POM pom;


	public TouchpadMeetParser(POM pom)
	{
		super(false, "TouchpadMeet", BodyText.EMPTY, new AttrElementParser[]
		{
			new TouchpadMeetTeamSwimmerParser(pom)
		});
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals("touchpadmeet"))
		{
			log.severe("Skipping: TouchpadMeet parser asked to parse " + elementName);
		}
		else
		{
			m = new TouchpadMeet();

			long dbid = longAttribute(attributes, "dbid", Long.MIN_VALUE);
			long meetEntryDBID = longAttribute(attributes, "meetEntryMeetID", Long.MIN_VALUE);
			Meet meet = new Meet();

			// The Meet lookup comes first, and nothing about the touchpad meet is loaded or saved
			// unless it succeeds.
			if (pom.findAny(meet, Meet.DBID, meetEntryDBID))
			{
				pom.findAny(m, TouchpadMeet.DBID, dbid);
				m.fillFromAttributes(pom, attributes);
				m.meetEntryMeet.set(meet);

				long hostTeamDBID = longAttribute(attributes, "meetHostTeamID", Long.MIN_VALUE);
				TouchpadTeam t = new TouchpadTeam();
				// A missing host team is only logged, and the meet is still saved without that
				// link.
				if (!pom.findAny(t, TouchpadTeam.DBID, hostTeamDBID))
				{
					log.severe("Unable to find host team for touchpad meet!");
				}
				else
				{
					m.hostTeam.set(t);
				}
				pom.save(m);
			}
			else
			{
				log.severe("Incoming touchpad meet '" + m.name.get() + "' is missing meet entry data. Skipping.");
				// Nulling it stops nested swimmer elements from attaching to the previous meet.
				m = null;
			}
		}
	}


	@Override
	public void endTag(String elementName)
	{
		// Runs for any end tag passed here, without checking the element name.
		pom.clearDBIDCache();
	}


	public TouchpadMeet getCurrentMeet()
	{
		return m;
	}

}
