/*
 * Manages the app's preferences database as a lazily created singleton wrapping a POM over
 * preferences.db, covering users, their preference records and per-subsystem usage counts.
 * getManager creates the instance on the first call. close only clears the cached reference, so
 * the next call builds a new one. Static helpers record usage and seed a root team in the
 * factory's team database. A background task fills a preference's visible standards and then saves
 * it.
 */
package com.elrafen.db.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.LocationToHide;
import com.elrafen.ondeck.db.prefs.NavButtonAttribute;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.RosterToHide;
import com.elrafen.ondeck.db.prefs.StopwatchLapPreference;
import com.elrafen.ondeck.db.prefs.UsageStatistic;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Date;

public class PreferenceManager extends ProxiedPOM {
	private static final String TAG = "PreferenceManager";
	private static PreferenceManager manager = null;
	/**
	 * Entity types of the preferences database; passed to AndroidPOM and exposed by
	 * getPrefEntities.
	 */
	private final static ManagedObject<?>[] entities = {
		new Preference(),
		new User(),
		new RosterToHide(),
		new LocationToHide(),
		new NavButtonAttribute(),
		new StopwatchLapPreference(),
		new UsageStatistic()
	};
	
	private PreferenceManager(Context c) {
		this(AndroidPOM.getEntityManager(c, "preferences.db", 7, entities));
	}

	/**
	 * Wraps any given POM directly, outside the cached singleton.
	 */
	public PreferenceManager(POM pom) {
		this.setEntityManager(pom);
	}

	public static ManagedObject<?>[] getPrefEntities() {
		return entities;
	}

	public static synchronized PreferenceManager getManager(Context c) { 
		if(manager==null) {
			manager = new PreferenceManager(c);
		}	
		// The lookup of statistic id 1 runs on every call, even when the instance already exists;
		// its result is discarded.
		manager.findAny(new UsageStatistic(),  ManagedObject.ID, 1L);
		return manager; 
	}

	public static void bumpStatisticForSubsystem(Context c, String name) {
		if(name == null)
			return;
		// Records one use of a subsystem: the statistic is loaded, or created with count 0, then
		// incremented and saved, so the first use stores a count of 1. Null names are ignored, and
		// any exception is logged rather than thrown.
		try {
			PreferenceManager p=getManager(c);
			if(p==null)
				return;
			UsageStatistic stat = p.getUsageStatsFor(name);
			if(stat == null)
				return;
			stat.usageCount.set(stat.usageCount.get()+1);
			stat.lastUsed.set(new Date());
			p.save(stat);
		} catch(Exception e)
		{
			Log.e(TAG, "Problem recording statistics: %@", e);
		}
	}

	public static void initializeDatabase(User u, Context c) {
		if(u == null)
			throw new RuntimeException("Cannot create a database. No active user!");
		// Requires setFactory to have run; the team database comes from the factory, not from this
		// instance.
		POM em = POMFactory.getFactory().getPOM();
		Team team = Team.getRootTeam(em);
		// A placeholder root team is created only when none exists, taking its alias from the
		// user's team and fixed values for the rest.
		if(team == null) {
			team = new Team(-1);
			team.alias.set(u.team.get());
			team.clubCode.set("unknown");
			team.name.set("Unknown");
			team.lsc.set("UKN");
			team.lastDownload.set(0.0);
			em.save(team);
		}
	}

	public boolean upsertUser(User user) {
		// A user without preferences gets defaults first, and false is returned if that gives
		// null.
		if(user.preferences.get(this) == null)
			if(makeDefaultPreferences(user) == null)
				return false;
		return save(user);
	}

	public ArrayList<User> getUsers(boolean onlyRemembered) {
		// Example: true returns only remembered users, and false returns only users who are not
		// remembered.
		return getAll(new User(), new MatchCriteria[]{ new User().remembered.equalCriteria(onlyRemembered) }, null);
	}

	public UsageStatistic getUsageStatsFor(String subsystem) {
		UsageStatistic rv=new UsageStatistic();
		// When no row matches, the returned object is a new, unsaved statistic, so callers must
		// save it for it to persist.
		if(!findAny(rv, UsageStatistic.SUBSYSTEM, subsystem)) {
			rv.usageCount.set(0);
			rv.lastUsed.set(new Date());
			rv.subsystem.set(subsystem);
		}
		return rv;
	}

	public ArrayList<UsageStatistic> getUsageStatistics() {
		return getAll(new UsageStatistic());
	}

	public void clearStatistics() {
		// Deletion stops at the first failure, which is logged; statistics deleted before it stay
		// deleted.
		try {
			ArrayList<UsageStatistic> stats = getUsageStatistics();
			for(UsageStatistic s : stats)
				delete(s);
		} catch (Exception e) {
			Log.e("PreferenceManager", "ERROR clearing stats!",e);
		}
	}

	@Override
	public void close() { PreferenceManager.manager = null; }

	public Preference makeDefaultPreferences(User user) {
		// The preference is saved before it is linked to the user and the user is saved; a failure
		// in either save throws.
		Preference prefs = new Preference();
		prefs.programmed.set(true);
		prefs.autoHideNavBar.set(true);
		prefs.lastDownload.set(new Date(0));
			prefs.rememberPasswords.set(false);
			// The shake setting is derived from the default acceleration threshold.
			prefs.shakeSensitivity.set(OnDeckTabActivity.accelerationThresholdToShakeSensitivity(OnDeckTabActivity.DEFAULT_SHAKE_THRESHOLD));
			prefs.shakeToStart.set(false);
			prefs.vibrateOnStart.set(false);
			prefs.attendanceDefaultsSwimmerPresent.set(true);
			prefs.galleryToolbar.set(true);
			if(!this.save(prefs))
				throw new RuntimeException("Failed to save preferences!");
		user.preferences.set(prefs);
			if(!this.save(user))
				throw new RuntimeException("Failed to associate preferences with user!");
			return prefs;
		}

	public void initializeVisibleStandards(POM pom) {
		// The preference comes from MainMenu rather than from a parameter, and the work runs off
		// the main thread through AsyncTask.
		Preference prefs = MainMenu.getActivePreference();
		PopulateVisibleStandardsTask task = new PopulateVisibleStandardsTask(pom);
		task.execute(prefs);
	}

	class PopulateVisibleStandardsTask extends AsyncTask<Preference, Object, Preference> {
		private final POM pom;

		PopulateVisibleStandardsTask(POM pom) {
			this.pom = pom;
		}

		@Override
		protected Preference doInBackground(Preference... prefsObjects) {
			// Only the first argument is used.
			Preference prefs = prefsObjects[0];
			prefs.visibleStandards.set(TimeStandardsCache.defaultVisibleStandardsForTeam(pom));

			return prefs;
		}

		@Override
		protected void onPostExecute(Preference prefs) {
			// Calls the enclosing PreferenceManager's save, on the main thread, after the
			// background step has set the standards.
			save(prefs);
		}
	}


}
