package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.ondeckparent.R;

import java.util.HashMap;

/**
 * Handles job elements inside an occasion. The job name and notes arrive as
 * Base64-encoded CDATA in jobname and jobnotes subtags; time periods are
 * handled by the nested time period parser.
 */
public class JobParser extends AttrElementParser {
	public JobParser(POM em) {
		// CDATA mode, so the jobname and jobnotes bodies reach cdata() before their endTag.
		super(false, "job", BodyText.CDATA, new AttrElementParser[] { 
				new JobTimePeriodParser(em) });
		this.em = em;
	}

	Job currentJob = null;
	POM em;
	String text = null;
	int njobs = 0;

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		// These tags fall through to this parser because they are not registered as sub-parsers.
		if(name.equals("jobname") || name.equals("jobnotes")) {
			text = "";
			return; // handled in endTag once the text has been decoded
		} else if (!name.equals("job")) {
			Log.e("OnDeck", "Job parser asked to parse: " + name);
			return;
		}
		
		// Posts progress on jobs 1, 8, 15, and so on.
		if(1 == ++njobs % 7)
			updateProgress(R.string.processing_jobs, njobs);
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		currentJob = new Job(null, false);
		em.findAny(currentJob, Job.DBID, dbid);
		currentJob.fillFromAttributes(em, attr);
		// The parent must be an OccasionParser whose currentOccasion has already been saved, so
		// its id is set.
		currentJob.occasion.setByID(((OccasionParser)parent).currentOccasion.id.get());
		em.save(currentJob);
	}

	@Override
	public void endTag(String name) {
		// Name and notes text seen before any job tag is ignored.
		if(currentJob == null)
			return;
		if (name.equals("jobname")) {
			// text holds the body from the last cdata call. If decoding failed or there was no body,
			// it is empty.
			currentJob.name.set(text);
		} else if(name.equals("jobnotes")) {
			currentJob.notes.set(text);
		} else if (name.equals("job")) {
			currentJob.markClean(); 
			em.save(currentJob);
		}
	}

	@Override
	public void cdata(String cdata) {
		try {
			// The CDATA body is Base64 text decoded as UTF-8.
			text = new String(Base64.decode(cdata),"UTF-8");
		} catch (Exception e) {
			Log.e("OnDeck","CDATA Base64 Decode failed!",e);
		}
	}
}
