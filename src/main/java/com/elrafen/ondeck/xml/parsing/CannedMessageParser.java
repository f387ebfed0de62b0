/*
 * Builds CannedMessage records from cannedmessage elements. startTag looks up the dbid, deletes
 * any stored match and fills a fresh CannedMessage from the attributes. endTag then saves it, so
 * the message lives in a field between the two calls.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.CannedMessage;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

/**
 * Handles canned message elements, replacing any stored message with the same dbid.
 */
public class CannedMessageParser extends AttrElementParser {
	POM em;

	public CannedMessageParser(POM em) {
		super(false, "cannedmessage", BodyText.EMPTY, new AttrElementParser[] {});
		this.em = em;
	}
	
	CannedMessage currentMessage;

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if(!name.equals("cannedmessage")) {
			Log.e("OnDeck", "cannedMessage parser asked to parse: "+name);
			return;
		}
		// A missing or non-integer dbid falls back to Integer.MIN_VALUE, which is still used as
		// the lookup key.
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		currentMessage = new CannedMessage();
		if(em.findAny(currentMessage, CannedMessage.DBID, dbid))
			em.delete(currentMessage); // replaced by the incoming copy
		currentMessage.fillFromAttributes(em, attr);
	}

	@Override
	public void endTag(String name) {
		em.save(currentMessage);
	}
}
