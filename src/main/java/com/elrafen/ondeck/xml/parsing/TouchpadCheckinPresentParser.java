/*
 * Stores "touchpadcheckinpresent" records nested in a check-in element, attaching each one to the
 * check-in its parent parser has just saved. Records are dropped when the parent has no current
 * check-in.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadCheckinPresent;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadCheckinPresentParser extends AttrElementParser
{
	private static String tagName = "touchpadcheckinpresent";

	private POM pom;


	public TouchpadCheckinPresentParser(POM pom)
	{
		super(false, tagName, BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals(tagName))
		{
			log.severe("Skipping: TouchpadCheckinPresent parser asked to parse " + elementName);
		}
		else
		{
			// Precondition: this parser must be registered under TouchpadCheckinParser, as that
			// parser's constructor does; any other parent makes this cast throw.
			TouchpadCheckinParser p = (TouchpadCheckinParser) parent;
			TouchpadCheckin checkin = p.getCurrentCheckin();

			// Null when the enclosing check-in named a meet that does not exist locally.
			if (checkin != null)
			{
				TouchpadCheckinPresent present = new TouchpadCheckinPresent(null, false);
				long dbid = longAttribute(attributes, "dbid", Long.MIN_VALUE);

				pom.findAny(present, TouchpadCheckinPresent.DBID, dbid);
				present.fillFromAttributes(pom, attributes);
				// Set after fillFromAttributes, so the enclosing check-in takes precedence over
				// anything filled from the attributes.
				present.checkin.set(checkin);
				present.markClean();
				pom.save(present);
			}
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
