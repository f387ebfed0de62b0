/*
 * Keeps one cached POM for one meet database at a time, with each meet stored in its own file
 * named from its id. getPOM reuses the cached instance while the meet id is unchanged and opens a
 * new one when it changes. close clears the cache.
 */
package com.elrafen.db.android;

import android.content.Context;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.meetdb.MeetDB;

public class MeetPOM extends ProxiedPOM {
	/**
	 * Matches the file names built by getDBName, e.g. meet-42.db.
	 */
	final public static String meetFilenamePattern="^meet-.*\\.db$";
	private static MeetPOM meetPOM = null;
	/**
	 * Starts at 0, but a first call with id 0 still opens a database because meetPOM is null.
	 */
	private static long pomMeetID = 0;

	private final static ManagedObject<?>[] entities =  MeetDB.getEntities();

	private MeetPOM(Context c, long meetID) {
		POM em = AndroidPOM.getEntityManager(c, getDBName(meetID), 1, entities);
		this.setEntityManager(em);
	}


	public static String getDBName(long meetID){
		return "meet-"+meetID+".db";
	}

	public static ManagedObject<?>[] getMeetEntities() {
		return MeetPOM.entities;
	}

	public static MeetPOM getPOM(Context c, long meetID) {
		// Switching meets drops the cached reference so that a new instance opens below.
		if(meetID != pomMeetID && meetPOM != null)
			meetPOM = null;
		if(meetPOM == null) {
			meetPOM = new MeetPOM(c, meetID);
			pomMeetID = meetID;
			// A lookup of event id 1 runs on each fresh instance; its result is not used.
			meetPOM.findAny(MeetDB.omr_event, ManagedObject.ID, 1l);
		}

		return meetPOM;
	}

	@Override
	public void close() {
		// Closes the database and clears the cached reference, so the next getPOM opens the file
		// anew.
		super.close();
		meetPOM = null;
	}
}
