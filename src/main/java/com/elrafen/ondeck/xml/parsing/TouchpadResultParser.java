/*
 * Turns each occurrence of one caller-named XML element with no body into a saved TouchpadResult.
 * startTag checks the name, creates an entity, passes it with its dbid to pom.findAny, fills it
 * from the attributes and saves it at once, so endTag has nothing to finish.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadResult;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadResultParser extends AttrElementParser {

	private POM pom;
	private String tagName;
	protected TouchpadResult result;

	public TouchpadResultParser(POM pom, String tagName) {
		super(false, tagName, BodyText.EMPTY, null);
		this.pom = pom;
		this.tagName = tagName;
	}

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals(this.tagName)) {
			log.severe("Skipping: TouchpadResult parser asked to parse " + name);
			return;
		}
		
		result = new TouchpadResult();
		
		// Integer.MIN_VALUE is the fallback when the element has no dbid attribute.
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		pom.findAny(result, TouchpadResult.DBID, dbid);
		
		result.fillFromAttributes(pom, attr);
		pom.save(result);
	}

	@Override
	public void endTag(String name) {
	}
}
