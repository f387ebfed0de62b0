/*
 * Base class for Robolectric tests that run the parent app against a local TeamServer. Before each
 * test it sets up the host device, resets the sync counters and starts the server. After each test
 * it waits out any sync, stops the server and clears the app's static state. Tests reach MainMenu
 * through LoginActivity's network login, then step the main looper with idleUntil, awaitSync and
 * settle instead of sleeping. Sync completion is counted by a NotificationCenter observer, and
 * each awaitSync call compares that count with a running total.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeckparent.tabs.TabDescriptor;
import com.elrafen.util.Function0;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import host.HostDevice;
import teamserver.TeamServer;

/**
 * Test helper: starts the team server's replacement and gives the host a phone's network and
 * storage before each test; logs in behind the expiry check as the tests and the start run do
 * (the ConnectionProfile for Localhost, then LoginActivity.doNetworkLogin); waits for syncs.
 */
public abstract class AppHost {

	/**
	 * Started anew for each test; subclasses read and change its store directly.
	 */
	protected TeamServer server;

	@Before
	public void startServer() throws Exception {
		HostDevice.setUp();
		// The counters are static, so each test resets both to zero.
		syncsEnded.set(0);
		syncsAwaited = 0;
		countSyncs();
		server = TeamServer.start(8080, 8088);
	}

	@After
	public void stopServer() {
		// A running sync must end first, so that it does not reach a stopped server or outlive the
		// state that endProcess clears.
		idleUntil(() -> !SyncTask.isSyncInProgress());
		server.stop();
		endProcess();
	}

	/** A user of the server's data, as the login form would fill it in. */
	public static User user(String username, String password) {
		User u = new User();
		u.username.set(username);
		u.password.set(password);
		u.team.set("hsharks");
		u.teamLocation.set(TeamLocation.Localhost);
		u.remembered.set(true);
		u.agreedToTerms.set(true);
		return u;
	}

	public static LoginActivity startLogin() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Behind the login check: sets the ConnectionProfile and logs in; the intent LoginActivity started, or null. */
	public static Intent networkLogin(LoginActivity login, User u) {
		// Makes the factory hand out a Localhost profile every time, so the login reaches the
		// local server.
		ConnectionProfile.profileFactory.set(Function0.functionReturningValue(new ConnectionProfile(TeamLocation.Localhost)));
		login.doNetworkLogin(u);
		// Ends when the activity finishes or the login overlay is no longer shown, whichever comes
		// first.
		idleUntil(() -> login.isFinishing() || !isLoginRunning(login));
		return shadowOf(login).getNextStartedActivity();
	}

	private static boolean isLoginRunning(LoginActivity login) {
		return login.findViewById(R.id.overlay).getVisibility() == android.view.View.VISIBLE;
	}

	/** Logs in as pat and starts MainMenu with the intent that LoginActivity made. */
	public static MainMenu startMainMenu() {
		return startMainMenu(user("pat", "swim4fun"));
	}

	/**
	 * As on a phone, the background work that MainMenu's start sets off (the first tab's sync) runs
	 * once the start is over: the local server would otherwise answer while Robolectric still starts it.
	 */
	public static MainMenu startMainMenu(User u) {
		Intent i = networkLogin(startLogin(), u);
		assertNotNull("login should start MainMenu", i);
		return startMainMenu(i);
	}

	/** Starts MainMenu with the intent that LoginActivity made, holding its background work as above. */
	public static MainMenu startMainMenu(Intent i) {
		return holdingBackgroundWork(() -> Robolectric.buildActivity(MainMenu.class, i).setup().get());
	}

	/** Runs the step and then the background work (AsyncTasks) that it set off, as above. */
	public static <T> T holdingBackgroundWork(Supplier<T> step) {
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks started during the step are only collected, not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			return step.get();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		}
	}

	/** The stored user that the login form finds for pat (LoginActivity.loadUserFromFormData). */
	public static User savedUser() {
		PreferenceManager prefs = PreferenceManager.getManager(RuntimeEnvironment.getApplication());
		// get(0) throws if no user matches, so a login must already have saved pat.
		return prefs.getAll(DB.prefs_user, new MatchCriteria[] { DB.prefs_user.team.equalCriteria("hsharks"),
				DB.prefs_user.username.equalCriteria("pat"), DB.prefs_user.teamLocation.equalCriteria(TeamLocation.Localhost) }, null).get(0);
	}

	/**
	 * Counts every sync-complete notice since the test began; it is never reset within a test.
	 */
	private static final AtomicInteger syncsEnded = new AtomicInteger();
	/**
	 * The number of syncs that awaitSync has waited for so far; each call waits for one more, so a
	 * notice that arrived before the call still counts toward it.
	 */
	private static int syncsAwaited;

	private static final NotificationObserver syncCounter = new NotificationObserver() {
		public void notifiy(String channel, Object message) {
			syncsEnded.incrementAndGet();
		}
	};

	/** Counts the sync-complete notices, after the app's own observers have had them. */
	private static void countSyncs() {
		// Removing first keeps the observer registered only once, so a notice is never counted
		// twice.
		NotificationCenter.getDefaultCenter().removeObserver(SyncTask.CompleteChannel, syncCounter);
		NotificationCenter.getDefaultCenter().addObserver(SyncTask.CompleteChannel, syncCounter);
	}

	/** Runs the looper until the next sync (started or skipped) has ended and its notice has been handled. */
	public static void awaitSync() {
		countSyncs();
		// Example: after two awaited syncs and three notices, the next call returns at once.
		syncsAwaited++;
		idleUntil(() -> syncsEnded.get() >= syncsAwaited);
	}

	/** Taps the tab's icon in MainMenu's drawer, as the user switches tab. */
	public static void tapTab(MainMenu mm, TabDescriptor tab) {
		ViewGroup icons = mm.findViewById(R.id.tabs);
		// Assumes the drawer's icons are in the same order as getValidTabs.
		icons.getChildAt(mm.getValidTabs().indexOf(tab)).performClick();
	}

	/** Runs the looper until the tab's progress task (NestedActivity.showProgress) has ended, as a user waits for its dialog. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a screen starts 50 ms after it is asked for
		// Done when no tab activity is current or when its loadingAlready field, read by
		// reflection, is false.
		idleUntil(() -> MainMenu.getCurrentOnDeckTabActivity() == null
				|| !(Boolean) ReflectionHelpers.getField(MainMenu.getCurrentOnDeckTabActivity(), "loadingAlready"));
	}

	/** Runs the main looper (and its clock, 100 ms a step) until the condition holds; at most 60 s. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) {
		// The limit is in real time, while each step moves the looper's fake clock on by 100 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The short real sleep lets the server and the background threads make progress
				// between steps.
				TimeUnit.MILLISECONDS.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Runs whatever the last step made due, so even a condition that holds at once gets one
		// pass of the looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the end of the app's process clears: its static state (databases stay on disk). */
	public static void endProcess() {
		// Static fields survive between tests in one JVM, so each one the tests depend on is reset
		// by reflection.
		ReflectionHelpers.setStaticField(MainMenu.class, "mainMenu", null);
		ReflectionHelpers.setStaticField(MainMenu.class, "activePreference", null);
		ReflectionHelpers.setStaticField(MainMenu.class, "tracker", null);
		ReflectionHelpers.setStaticField(SyncTask.class, "syncInProgress", false);
		ReflectionHelpers.setStaticField(NotificationCenter.class, "defaultCenter", null);
		ReflectionHelpers.setStaticField(PreferenceManager.class, "manager", null);
		Class<?> pomClass = ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "com.elrafen.db.android.AndroidPOM");
		// Open SQLite helpers are closed and forgotten, so the next test reopens the databases
		// from disk.
		TIntObjectHashMap<SQLiteOpenHelper> helpers = ReflectionHelpers.getStaticField(pomClass, "allHelpers");
		for (SQLiteOpenHelper h : helpers.valueCollection()) {
			h.close();
		}
		helpers.clear();
		POMFactory.setFactory(null);
		// Registers the counter again, since the default center it was on has been cleared.
		countSyncs();
	}
}
