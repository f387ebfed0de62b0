/*
 * Handles a jobtimeperiod element. It loads the stored time period with the incoming dbid, or
 * keeps a fresh object when none is found, then fills it from the attributes. It links the period
 * to the job the parent JobParser is handling and saves it. Nested elements go to a
 * JobSignupParser child.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class JobTimePeriodParser extends AttrElementParser {
	POM em;
	JobTimePeriod currentJobTimePeriod = null;
	Job curJob;

	public JobTimePeriodParser(POM em) {
		super(false,"jobtimeperiod", BodyText.EMPTY, new AttrElementParser[] { 
				new JobSignupParser(em), 
		});
		this.em = em;
		
	}
	
	@Override
	public void startTag(String elementName, HashMap<String, String> attr) {
		if (!elementName.equals("jobtimeperiod") ) {
			Log.e("OnDeck","Skipping: JobTimePeriod parser asked to parse "+elementName);
			return;
		}
		// A missing dbid yields Integer.MIN_VALUE, and that value is passed to the lookup
		// unchanged.
		int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);
		currentJobTimePeriod = new JobTimePeriod(null, false);
		em.findAny(currentJobTimePeriod, JobTimePeriod.DBID,dbid);
		currentJobTimePeriod.fillFromAttributes(em, attr);
		// Relies on the parent being a JobParser whose currentJob was set before this tag starts.
		currentJobTimePeriod.job.setByID( ((JobParser) parent).currentJob.id.get());
		currentJobTimePeriod.markClean();
		curJob=((JobParser) parent).currentJob;
		em.save(currentJobTimePeriod);

	}

	public void endTag(String elementName) {
		
	}

}
