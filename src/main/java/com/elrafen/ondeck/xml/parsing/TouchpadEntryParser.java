/*
 * Stores touchpad entries for the tag name given at construction, keeping the latest entry in a
 * field so the nested TouchpadRelaySwimmerParser can attach swimmers to it. TeamParser creates one
 * instance for individual entries and one for relay entries.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadEntryParser extends AttrElementParser
{

	/**
	 * TouchpadRelaySwimmerParser reads this field directly. It is replaced on each matching start
	 * tag, before that element's nested elements are handled.
	 */
	protected TouchpadEntry entry;
	int meetID;
	private String tagName;
	private POM pom;


	public TouchpadEntryParser(POM pom, String tagName)
	{
		super(false, tagName, BodyText.EMPTY, new AttrElementParser[]
		{
			new TouchpadRelaySwimmerParser(pom)
		});
		this.pom = pom;
		// The name is kept so startTag accepts only its own element, which lets two instances
		// share this class.
		this.tagName = tagName;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attributes)
	{
		if (elementName.equals(tagName) == false)
		{
			log.severe(String.format("Skipping: %s parser asked to parse %s", tagName, elementName));
		}
		else
		{
			entry = new TouchpadEntry();

			// With no dbid attribute, the lookup is made with Integer.MIN_VALUE.
			int dbid = intAttribute(attributes, "dbid", Integer.MIN_VALUE);

			pom.findAny(entry, TouchpadEntry.DBID, dbid);
			entry.fillFromAttributes(pom, attributes);
			pom.save(entry);
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
