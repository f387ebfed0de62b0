/*
 * Robolectric tests of MainMenu after login: which tabs a parent gets, the Sync tab shown first,
 * and the menu button that slides the drawer. They also cover the full-sync rules driven by
 * Preference.lastDownload and the root Team's forceFullRefresh flag. The tests use AppHost's
 * startMainMenu, awaitSync, endProcess and the replacement server's event log. They advance the
 * main looper explicitly so animations and posted work finish before each assertion.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppHost {

	@Test
	public void parentTabsFirstStartOnSyncThenDrawerAndIcons() {
		MainMenu mm = startMainMenu();
		// A parent gets these twelve tabs in this order; the icon strip must have one child per
		// tab.
		assertEquals(Arrays.asList(TabDescriptor.LapTimeCalculator, TabDescriptor.Sync, TabDescriptor.TimeStandards,
				TabDescriptor.Jobs, TabDescriptor.MyAccount, TabDescriptor.UpcomingMeets, TabDescriptor.PastMeets,
				TabDescriptor.Stopwatch, TabDescriptor.News, TabDescriptor.Preferences, TabDescriptor.AboutTU,
				TabDescriptor.AttendanceTracking), mm.getValidTabs());
		ViewGroup icons = mm.findViewById(R.id.tabs);
		assertEquals(12, icons.getChildCount());
		assertEquals(TabDescriptor.Sync.getTabTag(), mm.getTabHost().getCurrentTabTag());
		View menu = mm.findViewById(R.id.menu_button);
		// The menu button stays hidden until the first sync finishes.
		assertEquals(View.INVISIBLE, menu.getVisibility());

		awaitSync();
		assertEquals(View.VISIBLE, menu.getVisibility());
		View drawer = mm.findViewById(R.id.drawer);
		// The drawer's top is compared before and after each toggle: a larger top means it slid
		// down, and a second click must restore the exact starting top.
		int open = drawer.getTop();
		menu.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int closed = drawer.getTop();
		assertTrue(closed > open);
		menu.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(open, drawer.getTop());

		// The first icon selects the first tab in the list, LapTimeCalculator.
		icons.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TabDescriptor.LapTimeCalculator.getTabTag(), mm.getTabHost().getCurrentTabTag());
	}

	@Test
	public void weekOldDatabaseForcesAFullSync() {
		startMainMenu();
		awaitSync();
		Preference p = MainMenu.getActivePreference();
		// 8L * 24 * 3600 * 1000 = 691,200,000 ms, eight days back, which is past the week-old
		// limit. The L keeps the arithmetic in long.
		p.lastDownload.set(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		PreferenceManager.getManager(RuntimeEnvironment.getApplication()).save(p);
		// Ending the process and starting again with savedUser() makes MainMenu read the aged date
		// during its own start.
		endProcess();

		MainMenu mm = startMainMenu(savedUser());
		assertEquals(mm.getString(R.string.forcing_full_sync),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(TabDescriptor.Sync.getTabTag(), mm.getTabHost().getCurrentTabTag());
		POM pom = POMFactory.getFactory().getPOM();
		// The request is stored on the root team in the database, so it persists until a sync
		// clears it.
		assertTrue(Team.getRootTeam(pom).forceFullRefresh.get());

		awaitSync();
		// after the starting database, the sync asks for everything
		String lastSync = server.store.events().stream().filter(e -> e.contains(" pgss ")).reduce((a, b) -> b).get();
		// lastSync is the final server event containing " pgss ", since reduce keeps the last
		// match. It doubles as the assertion message so a failure shows the request.
		assertTrue(lastSync, lastSync.endsWith("lastDownload=0.0"));
		// The completed full sync must clear the flag it acted on.
		assertFalse(Team.getRootTeam(POMFactory.getFactory().getPOM()).forceFullRefresh.get());
	}

	@Test
	public void fullRefreshAskedWhileADeltaSyncRunsIsKept() {
		startMainMenu();
		awaitSync();
		// The text is read before the observer is registered so the lambda compares with the app's
		// own string resource.
		final String sending = RuntimeEnvironment.getApplication().getString(R.string.sending_updates);
		NotificationCenter.getDefaultCenter().addObserver(SyncTask.ProgressChannel, (channel, message) -> {
			if (sending.equals(message)) { // as MainMenu's week-old rule does while the first tab's sync runs
				POM pom = POMFactory.getFactory().getPOM();
				Team team = Team.getRootTeam(pom);
				team.forceFullRefresh.set(true);
				pom.save(team);
			}
		});
		((SyncActivity) MainMenu.getTopActivity()).doSync(null);
		// The flag is raised while this delta sync reports sending updates, so the assertion
		// requires that a flag set mid-sync survives that sync's end.
		awaitSync();
		assertTrue(Team.getRootTeam(POMFactory.getFactory().getPOM()).forceFullRefresh.get());
	}
}
