/*
 * Stores a swimmer identity for each "swimmeridentity" start tag: it finds the local row with the
 * incoming dbid, applies the attributes and saves it, and ignores end tags.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class SwimmerIdentityParser extends AttrElementParser
{
	/**
	 * Holds the identity from the most recent start tag and is replaced on every matching element.
	 */
	private SwimmerIdentity swimmer;
	private POM pom;


	public SwimmerIdentityParser(POM pom)
	{
		super(false, "SwimmerIdentity", BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (!elementName.equals("swimmeridentity"))
		{
			log.severe("Skipping: SwimmerIdentity parser asked to parse " + elementName);
		}
		else
		{
			swimmer = new SwimmerIdentity();
			// With no dbid attribute, the lookup below is made with Integer.MIN_VALUE.
			int dbid = intAttribute(attributes, "dbid", Integer.MIN_VALUE);

			pom.findAny(swimmer, SwimmerIdentity.DBID, dbid);
			swimmer.fillFromAttributes(pom, attributes);
			pom.save(swimmer);
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
