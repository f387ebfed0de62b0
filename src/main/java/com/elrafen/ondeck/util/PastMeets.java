package com.elrafen.ondeck.util;

import android.util.Log;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.MeetPOM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.meetdb.MeetDB;
import com.elrafen.ondeck.meetdb.entities.OMRIndEvent;
import com.elrafen.ondeck.meetdb.entities.OMRIndResult;
import com.elrafen.ondeck.meetdb.entities.OMRSwimmer;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class PastMeets {

	private static final int MAX_AGE_MEET_FILE_DAYS = 7;
	private static final String TAG = "PastMeets";
	
	public static MeetPOM getPOM(POM pom, OnDeckTabActivity activity, MeetInfo meet, boolean force) throws IOException {
		File target = getDBFile( activity, meet);
		// Remove any older DB that might be hanging around first, this meet's too: an old copy is
		// then fetched anew rather than removed after the check.
		deleteOldMeetDBs(target.getParentFile());

		// Ensure the DB is on the local device.
		// A forced fetch still passes the existing file's timestamp, so the server may answer that
		// the copy is current and nothing is downloaded.
		if ( !target.exists() || force) {
			// we need to get this sucker
			long before = target.lastModified();
			fetchMeetDBFromServer(pom, meet, target);
			// A new copy replaced the file: the meet database open on the old one is closed.
			if (target.lastModified() != before) {
				MeetPOM.getPOM(activity, meet.id).close();
			}
		}

		// Now that everything is in order, let's open the DB.
		return MeetPOM.getPOM(activity, meet.id);
	}
	
	protected static File getDBFile( OnDeckTabActivity activity, MeetInfo meet ) {
		String file = MeetPOM.getDBName(meet.id);
		// getDatabasePath takes a bare file name, so any directory part of the DB name is stripped
		// first.
		if (file.contains("/")) {
			File f = new File(file);
			file = f.getName();
		}
		return activity.getDatabasePath(file);
	}
	
	private static void deleteOldMeetDBs( File storageDirectory ) {
		Calendar cal = Calendar.getInstance();
		cal.add( Calendar.DAY_OF_YEAR, -MAX_AGE_MEET_FILE_DAYS );
		long oldestTimeAllowed = cal.getTimeInMillis();
		
		File[] candidates = storageDirectory.listFiles( new FilenameFilter() { 
			public boolean accept( File f, String name ) {
				return name.matches( "^meet-.*\\.db$" );
			}
		} );
		
		// listFiles returns null when the directory cannot be listed, and this loop would then
		// throw.
		for ( File candidate : candidates ) {
			long lastModified = candidate.lastModified();
			// Files untouched for more than seven days are removed.
			if (lastModified < oldestTimeAllowed) {
				candidate.delete();
			}
		}
	}
	
	public static void fetchMeetDBFromServer( POM pom, MeetInfo meet, File target ) throws IOException {
		
		// Build a GET DB Request to our Server and Execute it.
		ConnectionProfile server = ConnectionProfile.profileFactory.make();
		MainMenu.getActiveUser();
		Team team = MainMenu.getActiveTeam(pom);

		long lastModified = 0;
		if ( target.exists() )
			lastModified = target.lastModified(); 
		// A zero timestamp means there is no local copy; otherwise the file's modification time
		// lets the server decide whether to resend.
		URI uri = server.getMeetURI( team.dbid.get(), meet.id, lastModified );
		
		HttpGet get = new HttpGet( uri );
		HttpResponse resp = HttpManager.execute(get);
		// The server uses the nonstandard status 801 to mean the local copy is current, and the
		// existing file is kept.
		if (resp.getStatusLine().getStatusCode() == 801) {
			// meet is current
			Log.d(TAG, "fetchMeetDBFromServer: meet up to date");
		} else if (resp.getStatusLine().getStatusCode() != 200) {
			Log.e(TAG, "fetchMeetDBFromServer: Unable to get Meet DB: " + resp.getStatusLine().getStatusCode()
					+ ", team=" + team.id.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
			throw new IOException("Failed to retrieve Meet DB: " + resp.getStatusLine() );
		} else {
			HttpEntity respEntity = resp.getEntity();
			
			long len = respEntity.getContentLength();
			Log.d(TAG, "fetchMeetDBFromServer: Retrieved DB: " + len + " bytes" );
			// A length of -1 means unknown, for example a chunked response, and is let through;
			// any known length under 100 bytes is treated as an empty database.
			if ( len < 100 && len != -1) {
				Log.e(TAG, "Failed to get initial DB, no data");
				throw new IOException("Failed to get Meet Database");
			}
			
			// Write to a temporary file next to the target first.
			File tmpFile = new File( target.getAbsolutePath() + ".tmp" );
			try (FileOutputStream out = new FileOutputStream(tmpFile)) {
				respEntity.writeTo(out);
			}
			
			// Delete the DB in the db folder
			target.delete();
			
			// Move the temporary file into place
			if (!tmpFile.renameTo(target)) {
				throw new IOException("Unable to Move MeetDB to " + target.getAbsolutePath());
			}			
		}
		
	}

	public static List<OMRIndEvent> getEvents( MeetPOM pom ) throws IOException {
		return pom.getAll(MeetDB.omr_event);
	}

    //get list of events which are selected in db based on club code in omr_swimmer table
	public static List<OMRIndEvent> getEventsForTeam( MeetPOM pom, String clubCode ) throws IOException {
		List<OMRIndEvent> result = new ArrayList<>();

		ObjectManagedJoin join = new ObjectManagedJoin();
		join.setColumns(MeetDB.omr_event.id);
		join.setJoinColumns(MeetDB.omr_event.results, MeetDB.omr_result.swimmer);
		join.setCondition( MeetDB.omr_swimmer.teamCode.equalCriteria(clubCode));
		// Several swimmers from the club can be in one event, so rows are made distinct by event
		// id.
		join.setDistinct(true); //prevent duplication for multiple club swimmers

		ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);

		for (int idx = 0; idx < results.getCount(); idx++) {
			long evtId = results.get(idx, MeetDB.omr_event.id);
			OMRIndEvent evt = new OMRIndEvent();
			// Each event is loaded by id, one query per event.
			pom.findAny(evt, ManagedObject.ID, evtId);
			result.add(evt);
		}

		return result;
	}

	public static List<OMRIndEvent> getEventsForSwimmers( MeetPOM pom, String[] IDCards) {
		List<OMRIndEvent> result = new ArrayList<>();

		ObjectManagedJoin join = new ObjectManagedJoin();
		join.setColumns(MeetDB.omr_event.id);
		join.setJoinColumns(MeetDB.omr_event.results, MeetDB.omr_result.swimmer);
		// Only events that have a result for one of the given organization swimmer ids are
		// returned.
		join.setCondition( MeetDB.omr_swimmer.orgSwimmerId.subsetCriteria(IDCards));
		join.setDistinct(true);

		ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);

		for (int idx = 0; idx < results.getCount(); idx++) {
			long evtId = results.get(idx, MeetDB.omr_event.id);
			OMRIndEvent evt = new OMRIndEvent();
			pom.findAny(evt, ManagedObject.ID, evtId);
			result.add(evt);
		}

		return result;
	}

	public static List<OMRSwimmer> getSwimmers( MeetPOM pom ) throws IOException {
		return pom.getAll(MeetDB.omr_swimmer);
	}

	public static List<OMRSwimmer> getSwimmersForTeam( MeetPOM pom, String teamCode ) throws IOException {
		return pom.getAll(MeetDB.omr_swimmer, new MatchCriteria[]{MeetDB.omr_swimmer.teamCode.equalCriteria(teamCode)}, null);
	}
	
	public static List<OMRSwimmer> getSwimmers( MeetPOM pom, String[] memidCards) throws IOException {
		return pom.getAll(MeetDB.omr_swimmer, new MatchCriteria[]{MeetDB.omr_swimmer.orgSwimmerId.subsetCriteria(memidCards)}, null);
	}
	
	public static List<OMRIndResult> getResultsForSwimmer(MeetPOM pom, long memberid) {
		return pom.getAll(MeetDB.omr_result, new MatchCriteria[]{MeetDB.omr_result.swimmer.equalCriteria( memberid )}, null );
	}	
	
}
