/*
 * Same flow as TouchpadResultParser, but fixed to the touchpadteam element. Each matching start
 * tag builds a TouchpadTeam, hands it and its dbid to pom.findAny, fills it from the attributes
 * and saves it immediately, so endTag has nothing left to do.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.TouchpadTeam;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TouchpadTeamParser extends AttrElementParser {

	POM pom;
	TouchpadTeam team;

	public TouchpadTeamParser(POM pom) {
		super(false, "touchpadteam", BodyText.EMPTY, null);
		this.pom = pom;
	}

	@Override
	public void endTag(String name) {
	}

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		// A mismatched name is only logged, and the team from the previous element stays in the
		// field.
		if (!name.equals("touchpadteam")) {
			log.severe("Skipping: TouchpadTeam parser asked to parse " + name);
			return;
		}
		
		team = new TouchpadTeam();
		
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		pom.findAny(team, TouchpadTeam.DBID, dbid);
		
		team.fillFromAttributes(pom, attr);
		pom.save(team);
	}
}
