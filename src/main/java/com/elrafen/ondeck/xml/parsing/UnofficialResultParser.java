/*
 * Parses individualresult and relayresult elements into UnofficialResult entities. Nested
 * resultvoicenote elements go to an UnofficialResultVoiceNoteParser child, which reads the current
 * result through getCurrentResult. startTag builds and fills the entity, but saving waits until
 * endTag so the child can attach a voice note first.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class UnofficialResultParser extends AttrElementParser {

	private POM em;
	private UnofficialResult currentResult;

	private boolean first = true;

	public UnofficialResultParser(POM em, String tagName) {
		super(false, tagName, BodyText.EMPTY, new AttrElementParser[]{
				new UnofficialResultVoiceNoteParser(em) });
		this.em = em;
	}
	
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		final boolean isIndividualResult = name.equals("individualresult");
		if (!isIndividualResult && !name.equals("relayresult")) {
			Log.e("OnDeck",
					"unofficialresult parser asked to parse: " + name);
			return;
		}
		
		// Only the first accepted element triggers the member and event-entry dbid cache load,
		// once per parser instance.
		if (first) {
			first = false;
			em.loadDBIDCache(DB.member, DB.event_entry);
		}

		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);

		currentResult = new UnofficialResult(null, false);
		em.findAny(currentResult, UnofficialResult.DBID, dbid);
		currentResult.fillFromAttributes(em, attr);
		// Set after fillFromAttributes, so the tag name rather than any attribute decides relay
		// versus individual.
		currentResult.isRelay.set(!isIndividualResult);
	}

	@Override
	public void endTag(String name) {
		// endsWith matches individualresult and relayresult but not resultvoicenote, so the
		// child's end tag does not save the result early.
		if (name.endsWith("result")) {
			currentResult.markClean();
			em.save(currentResult);
		}
	}

	protected UnofficialResult getCurrentResult() {
		return currentResult;
	}
}
