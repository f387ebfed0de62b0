/*
 * Imports workout elements. Each start tag opens a transaction, loads or creates a Workout by
 * dbid, gives it the fallback location and roster, fills it from attributes, saves it and reports
 * progress; the matching end tag commits. Nested elements go to a TallyParser child, so their
 * writes fall inside the same transaction. setup, run by both constructors, looks up the dbid-0
 * location and roster records and keeps their local ids for the fallback.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.ondeckparent.R;

import java.util.HashMap;

public class WorkoutParser extends AttrElementParser {
	Workout currentWorkout = null;
	/**
	 * -1 means no workout seen yet; it triggers the one-time cache load, then counts workouts for
	 * the progress message.
	 */
	private int nworkouts = -1;
	private final POM pom;
	long unassignedLocationID;  // there is a unassignedLocation/roster record in the database for workouts w/o an assigned roster to fall back on
	long unassignedRosterID;

	public WorkoutParser(POM em) {
		super(false, "workout", BodyText.EMPTY, new AttrElementParser[]{
				new TallyParser(em) });
		pom = em;
		setup();
	}
	public WorkoutParser(boolean asRoot, POM em) {
		super(asRoot, "workout", BodyText.EMPTY, new AttrElementParser[]{
				new TallyParser(em) });
		pom = em;
		setup();
	}
	void setup() {
	    Location unassignedLocation = new Location();
		Roster unassignedRoster = new Roster();
		pom.findAny(unassignedLocation, ManagedRemoteObject.DBID, (long)0);
		unassignedLocationID = unassignedLocation.id.get();
		pom.findAny(unassignedRoster, ManagedRemoteObject.DBID, (long)0);
		unassignedRosterID = unassignedRoster.id.get();		
	}    
	
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("workout")) {
			Log.e("OnDeck",
					"Skipping: Workout parser asked to parse " + name);
			return;
		}
		// Committed only in endTag, so a start tag without a matching end tag leaves this
		// transaction open.
		pom.startTransaction();
		
		if (nworkouts < 0) {
			// first time, do a bulk load of the dbid's of all members
			// (rosters, locations, etc)
			pom.loadDBIDCache(new Member(null, false), new Roster(), new Location());
			nworkouts = 0;
		}

		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		// Only the value 1 means meters; a missing attribute (fallback 0) or any other number
		// gives false.
		boolean distanceIsMeters = (intAttribute(attr, "distanceismeters", 0) == 1);

		currentWorkout = new Workout(null, false);

		// findAny runs only when existsLocally reports the dbid; otherwise the workout stays a new
		// entity.
		if (pom.existsLocally(currentWorkout, dbid)) {
	pom.findAny(currentWorkout, Workout.DBID, dbid);
		}
		
		// if these don't get set by the parsing, they default to the unassigned location/roster
		currentWorkout.location.setByID(unassignedLocationID);
		currentWorkout.roster.setByID(unassignedRosterID);
				
		
		currentWorkout.distanceIsMeters.set(distanceIsMeters);
		currentWorkout.fillFromAttributes(pom, attr);
		// Incremented before updateProgress, so the first workout reports 1, the second 2, and so
		// on.
		nworkouts++;
		updateProgress(R.string.processing_attendance, nworkouts);
		currentWorkout.markClean();
		pom.save(currentWorkout);
	}

	@Override
	public void endTag(String name) {
		if (!name.equals("workout")) {
			Log.e("OnDeck",
					"Skipping: Workout parser asked to end " + name);
			return;
		}
		pom.commitTransaction();
	}

}
