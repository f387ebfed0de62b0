/*
 * Turns each relayteammember element into a new RelayTeamMember record linked to the parent
 * RelayEntryParser's current entry. No existing record is looked up; for an existing entry the
 * parent has already deleted the old members.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.RelayTeamMember;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class RelayTeamMemberParser extends AttrElementParser {
	POM em;

	public RelayTeamMemberParser(POM em) {
		super(false,"relayteammember", BodyText.EMPTY, new AttrElementParser[] { });
		this.em = em;
	}

	public void startTag(String elementName, HashMap<String, String> attr) {
		// The parent must be a RelayEntryParser whose entry was saved at its start tag.
		long id = ((RelayEntryParser) parent).currentEntry.id.get();
		
		RelayTeamMember teamMember = new RelayTeamMember(); 
		teamMember.fillFromAttributes(em, attr);
		// The entry is set after the attributes, so the parent's id overrides any entry value they
		// set.
		teamMember.entry.setByID(id);
		em.save(teamMember);
	}
	
	public void endTag(String elementName) {		
	}
	
}
