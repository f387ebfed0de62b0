/*
 * Tests the Sync tab: the first download, a later two-way sync, and the saved sync settings
 * together with the offline case. Local rows are read through the POM and compared with the test
 * server's store, whose contents the test also changes between syncs. Because the tab's views are
 * not in MainMenu's tree, they are looked up through the current tab activity.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.prefs.Preference;

import host.HostDevice;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest extends AppHost {

	private static POM pom() {
		return POMFactory.getFactory().getPOM();
	}

	/** The Sync tab's own window (the tab's content is not in MainMenu's view tree for look-ups). */
	private static Activity tab() {
		return MainMenu.getCurrentOnDeckTabActivity();
	}

	private static Account account(int dbid) {
		Account a = new Account();
		// Returns null when no row has the DBID, so later asserts fail on a null account.
		return pom().findAny(a, ManagedRemoteObject.DBID, dbid) ? a : null;
	}

	@Test
	public void firstSyncFillsTheTeamsData() {
		MainMenu mm = startMainMenu();
		// The local database is empty until the first sync ends.
		assertEquals(0, pom().getEntityCount(DB.account));
		awaitSync();
		// Each table should hold exactly one local row for every server row.
		assertEquals(server.store.all("account").size(), pom().getEntityCount(DB.account));
		assertEquals(server.store.all("member").size(), pom().getEntityCount(DB.member));
		assertEquals(server.store.all("meet").size(), pom().getEntityCount(DB.meet));
		assertEquals(server.store.all("news").size(), pom().getEntityCount(DB.news));
		assertEquals(server.store.all("occasion").size(), pom().getEntityCount(DB.occasion));
		TextView last = tab().findViewById(R.id.lastSyncHeading);
		assertTrue(last.getText().toString().startsWith("Last sync:"));
		// The heading no longer shows the never text once a sync has finished.
		assertFalse(last.getText().toString().contains(mm.getString(R.string.never)));
		// Zero dirty items means every local change was sent.
		assertEquals(mm.getString(R.string.dirty_items, 0), ((TextView) tab().findViewById(R.id.dirtyCountView)).getText().toString());
		assertEquals(View.VISIBLE, mm.findViewById(R.id.menu_button).getVisibility());
	}

	@Test
	public void laterSyncSendsAndReceivesChanges() {
		MainMenu mm = startMainMenu();
		awaitSync();
		Account mine = account(1001);
		mine.city.set("Bayside");
		pom().save(mine);
		// Saving the edit marks the account as waiting for upload.
		assertTrue(account(1001).isLocallyModified());
		// Server-side edit and delete, made between syncs, must both reach the device.
		server.store.set("account", 1002, "city", "Harbor Heights");
		server.store.delete("member", 2006);
		tab().findViewById(R.id.syncButton).performClick();
		awaitSync();
		assertEquals("Bayside", server.store.find("account", 1001).get("city"));
		// A successful upload clears the locally modified flag.
		assertFalse(account(1001).isLocallyModified());
		assertEquals("Harbor Heights", account(1002).city.get());
		Member gone = new Member();
		// A member deleted on the server is removed locally too.
		assertFalse(pom().findAny(gone, ManagedRemoteObject.DBID, 2006));
	}

	@Test
	public void settingsAreSavedAndNoNetworkMeansNoSync() {
		MainMenu mm = startMainMenu();
		awaitSync();
		tab().findViewById(R.id.twoHour).performClick();
		tab().findViewById(R.id.wifiOnly).performClick();
		PreferenceManager prefs = PreferenceManager.getManager(RuntimeEnvironment.getApplication());
		Preference saved = new Preference();
		// Reads the preference row back through PreferenceManager by the active preference's id,
		// so the settings are shown to be stored, not just held in memory.
		assertTrue(prefs.findAny(saved, ManagedObject.ID, MainMenu.getActivePreference().id.get()));
		// Two hours is stored as 120, so the interval is kept in minutes.
		assertEquals(120, saved.syncInterval.get());
		assertTrue(saved.wifiOnlySync.get());

		// Taken before going offline so an unchanged value later proves no download ran.
		Date before = MainMenu.getActivePreference().lastDownload.get();
		HostDevice.offline();
		ViewGroup icons = mm.findViewById(R.id.tabs);
		// These tab taps happen with the device offline, and the last alert shown is the
		// no-network message.
		icons.getChildAt(0).performClick();
		icons.getChildAt(1).performClick();
		idleUntil(() -> true);
		assertEquals("There is no network available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.INVISIBLE, tab().findViewById(R.id.syncButton).getVisibility());
		((SyncActivity) MainMenu.getTopActivity()).doSync(null);
		awaitSync();
		// lastDownload is unchanged, so the sync attempted offline downloaded nothing.
		assertEquals(before, MainMenu.getActivePreference().lastDownload.get());
	}
}
