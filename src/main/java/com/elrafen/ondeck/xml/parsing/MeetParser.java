/*
 * Handles each meet element inside its own database transaction. The transaction starts at the
 * meet's start tag and is committed at its end tag, so the meet and whatever its EventParser child
 * saves in between share it. Before the first meet it loads the member dbid cache, and it reports
 * a running meet count as progress.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.ondeckparent.R;

import java.util.HashMap;

public class MeetParser extends AttrElementParser {
	POM pom;
	Meet currentMeet = null;
	/**
	 * Count of meets seen by this parser instance; while it is zero, the next meet triggers the
	 * one-time cache load.
	 */
	int nmeets = 0;

	public MeetParser(POM pom) {
		super(false,"meet", BodyText.EMPTY, new AttrElementParser[] { 
				new EventParser(pom),
		});
		this.pom = pom;
	}

	public void startTag(String elementName, HashMap<String, String> attr) {
		if (!elementName.equals("meet") ) {
			Log.e("OnDeck","Skipping: Meet parser asked to parse "+elementName);
			return;
		}

		pom.startTransaction();
		
		// Example: on the first meet nmeets is 0, so the cache loads, the count becomes 1 and
		// progress reports 1.
		if (nmeets==0) pom.loadDBIDCache(DB.member);
		nmeets++;
		updateProgress(R.string.processing_meets,nmeets);
		
		int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);
		currentMeet = new Meet();
		pom.findAny(currentMeet, Meet.DBID,dbid);
		
			currentMeet.fillFromAttributes(pom, attr);

		pom.save(currentMeet);

	}

	public void endTag(String elementName) {		
		// Only the meet's own end tag commits the transaction.
		if (!elementName.equals("meet") ) {
			Log.e("OnDeck","Skipping: Meet parser asked to end "+elementName);
		} else {
			pom.commitTransaction();
		}
	}

}
