/*
 * Adds relay team members to the touchpad entry held by the enclosing TouchpadEntryParser. The
 * entry's existing members are loaded first. The incoming swimmer is then built from its
 * attributes, given a fixed dbid and linked to its entry. It is saved only when no existing member
 * equals it.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadRelaySwimmer;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.ArrayList;
import java.util.HashMap;

public class TouchpadRelaySwimmerParser extends AttrElementParser
{

	/**
	 * Copied from the parent on each start tag, because the parent overwrites its own field for
	 * every entry.
	 */
	private TouchpadEntry entry;
	private POM pom;


	public TouchpadRelaySwimmerParser(POM pom)
	{
		super(false, "TouchpadRelaySwimmer", BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals("touchpadrelayswimmer"))
		{
			log.severe("Skipping: TouchpadRelaySwimmer parser asked to parse " + elementName);
		}
		else
		{
			// Precondition: the parent is a TouchpadEntryParser that has already handled its start
			// tag, so entry refers to the enclosing entry.
			entry = ((TouchpadEntryParser) parent).entry;

			// Loaded before the new swimmer is built, so the duplicate check compares only against
			// stored members.
			ArrayList<TouchpadRelaySwimmer> existingRelaySwimmers = entry.teamMembers.get(pom);
			TouchpadRelaySwimmer rs = new TouchpadRelaySwimmer();
			rs.fillFromAttributes(pom, attributes);

			// relay swimmers always get a fixed dbid of 1
			long dbid = 1L;
			rs.dbid.set(dbid);
			// The dbid and entry are both set before the comparison below, so equals sees their
			// final values.
			rs.entry.set(entry);

			// skip swimmers already stored for this entry
			if (existingRelaySwimmers.size() > 0)
			{
				for (TouchpadRelaySwimmer s : existingRelaySwimmers)
				{
					if (rs.equals(s))
					{
						return;
					}
				}
			}

			// Reached only when no stored member matched.
			pom.save(rs);
		}
	}


	@Override
	public void endTag(String elementName)
	{}
}
