/*
 * Stores a touchpad check-in official for each "touchpadcheckinofficial" element: it finds the
 * local row by dbid, fills it from the attributes, marks it clean and saves it. End tags are
 * ignored.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadCheckinOfficial;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadCheckinOfficialParser extends AttrElementParser
{
	/**
	 * Shared by the constructor and startTag, so the registered name and the matched element name
	 * are the same string.
	 */
	private static String tagName = "touchpadcheckinofficial";

	/**
	 * Protected and replaced on each matching start tag, so it holds the most recently stored
	 * official.
	 */
	protected TouchpadCheckinOfficial official;
	private POM pom;


	public TouchpadCheckinOfficialParser(POM pom)
	{
		super(false, tagName, BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals(tagName))
		{
			log.severe("Skipping: TouchpadCheckinOfficial parser asked to parse " + elementName);
		}
		else
		{
			official = new TouchpadCheckinOfficial(null, false);
			int dbid = intAttribute(attributes, "dbid", Integer.MIN_VALUE);

			// A missing dbid is looked up as Integer.MIN_VALUE, and the lookup result is not
			// checked before filling and saving.
			pom.findAny(official, TouchpadCheckinOfficial.DBID, dbid);
			official.fillFromAttributes(pom, attributes);
			official.markClean();
			pom.save(official);
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
