/*
 * Replaces charge category records from chargecategory elements. Inside startTag, any stored
 * category with the same dbid is deleted, then a new one is filled from the attributes and saved.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.ChargeCategory;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

/**
 * Handles charge category elements, replacing any stored category with the same dbid.
 */
public class ChargeCategoryParser extends AttrElementParser {
	private POM pom;

	public ChargeCategoryParser(POM em) {
		super(false, "chargecategory", BodyText.EMPTY, new AttrElementParser[] {});
		pom = em;
	}

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if(!name.equals("chargecategory")) {
			Log.e("OnDeck", "chargecategory parser asked to parse: "+name);
			return;
		}
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		ChargeCategory cc = new ChargeCategory();
		if(pom.findAny(cc, ChargeCategory.DBID, dbid))
			pom.delete(cc);
		cc.fillFromAttributes(pom, attr);
		// Saved here rather than in endTag because the element has no body and no subelements, so
		// nothing more arrives for it.
		pom.save(cc);
	}

	@Override
	public void endTag(String name) { } // empty tag
}
