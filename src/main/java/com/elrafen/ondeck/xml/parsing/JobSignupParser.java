package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

/**
 * Handles jobsignup elements that reference a volunteer account by dbid.
 * Each JobSignup is linked to the enclosing time period and to its volunteer;
 * signups whose account isn't in the db are not saved.
 */
public class JobSignupParser extends AttrElementParser {
	POM em;

	public JobSignupParser(POM em) {
		super(false, "jobsignup", BodyText.EMPTY, new AttrElementParser[] { });
		this.em = em;
	}
	
	JobSignup currentJobSignup=null;
	
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("jobsignup")) {
			Log.e("OnDeck", "Skipping: JobSignup parser asked to parse " + name);
			return;
		}
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		currentJobSignup = new JobSignup(null, false);
		em.findAny(currentJobSignup, JobSignup.DBID, dbid);
		currentJobSignup.fillFromAttributes(em, attr);
		// The parent must be a JobTimePeriodParser with a saved currentJobTimePeriod.
		currentJobSignup.timePeriod.setByID(((JobTimePeriodParser)parent).currentJobTimePeriod.id.get());
		int accountID = intAttribute(attr, "accountid", Integer.MIN_VALUE);
		Account volunteer = new Account();
		// Signups whose accountid does not match a stored account are skipped and never saved.
		if(em.findAny(volunteer, Account.DBID, accountID))
		{
			long volID = volunteer.id.get();
			currentJobSignup.volunteer.setByID(volID);
			currentJobSignup.markClean();
			((JobTimePeriodParser)parent).curJob.markClean();
			em.save(currentJobSignup);
		}
		else
			log.info("JobSignupParser did not save JobSignup due to missing Account!");
	}

	@Override
	public void endTag(String name) { }
}
