/*
 * Handles each occasion element by loading the occasion by dbid, or keeping a fresh one, filling
 * it from the attributes and saving it. Nested jobs go to a JobParser child. Before its first
 * occasion it loads the dbid caches for occasions, jobs, job time periods and accounts.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class OccasionParser extends AttrElementParser {
	POM em;
	Occasion currentOccasion = null;
	/**
	 * Guards the one-time cache load for each parser instance.
	 */
	private boolean started= false;

	public OccasionParser(POM em) {
		super(false,"occasion", BodyText.EMPTY, new AttrElementParser[] { 
				new JobParser(em), 
		});
		this.em = em;
	}

	public void startTag(String elementName, HashMap<String, String> attr) {
		if (!elementName.equals("occasion") ) {
			Log.e("OnDeck","Skipping: Occasion parser asked to parse "+elementName);
			return;
		}
		if (!started) {
			started=true;
			em.loadDBIDCache(new Occasion(),new Job(null,false),new JobTimePeriod(null,false),new Account());
		}
		
		int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);
		currentOccasion = new Occasion();
		em.findAny(currentOccasion,Occasion.DBID,dbid);
		
		
		currentOccasion.fillFromAttributes(em, attr);

		em.save(currentOccasion);

	}

	public void endTag(String elementName) {		
	}

}
