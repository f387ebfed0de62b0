/*
 * Drives MainMenu's tool tabs under Robolectric against the test server that AppHost provides.
 * Each test starts a synced MainMenu, opens a tab through the drawer, and then acts on the
 * NestedActivity at the top. It does this either through its views or by finding the widget whose
 * CallbackSupport callback names a handler. Saved state is checked by reading the Preference row
 * back through PreferenceManager, and some tests end the process and start again to see it read
 * back. run advances the paused main looper by a set time, which is how the stopwatch sees time
 * pass.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.facebook.FacebookActivity;
import com.elrafen.ondeck.activities.preferences.PreferencesActivity;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardPickerActivity;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;
import com.elrafen.ondeck.widget.CallbackSupport;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The lap-time calculator, stopwatch, preferences and about tabs, reached from MainMenu's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ToolTabsTest extends AppHost {

	private static NestedActivity open(MainMenu mm, TabDescriptor tab) {
		tapTab(mm, tab);
		idleUntil(() -> true);
		return MainMenu.getTopActivity();
	}

	private static MainMenu synced() {
		MainMenu mm = startMainMenu();
		awaitSync();
		return mm;
	}

	/** Taps the widget whose onClick names the handler, as a finger would. */
	private static void tap(View v, String handler) {
		// The handler name is the failure message, so a missing widget fails by naming the handler
		// it could not find.
		assertTrue(handler, find(v, handler));
		idleUntil(() -> true);
	}

	private static boolean find(View v, String handler) {
		// The search is depth first and the first match wins. A match with no click listener makes
		// performClick return false, and the search then goes on to later siblings.
		if (v instanceof CallbackSupport && handler.equals(((CallbackSupport) v).getCallbackMethod())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), handler)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(NestedActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Preference savedPreference() {
		Preference saved = new Preference();
		// findAny fills the new object from the stored row whose ID is the active preference's,
		// and it fails the test if there is no such row.
		assertTrue(PreferenceManager.getManager(RuntimeEnvironment.getApplication()).findAny(saved, ManagedObject.ID,
				MainMenu.getActivePreference().id.get()));
		return saved;
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void lapTimeCalculatorAveragesTheTargetTime() {
		NestedActivity calc = open(synced(), TabDescriptor.LapTimeCalculator);
		// 200 SCY in 2:00.50
		assertEquals("0:15.06", text(calc, R.id.avg_25_time));
		assertEquals("1:00.25", text(calc, R.id.avg_100_time));
		((Spinner) calc.findViewById(R.id.lap_timer_spinner_minutes)).setSelection(3);
		idleUntil(() -> true);
		// Minutes index 3 makes the target 3:00.50, or 180.50 s. That gives 180.50 / 8 = 22.5625
		// shown as 22.56 and 180.50 / 4 = 45.125 shown as 45.12, so a half hundredth is not
		// rounded up.
		assertEquals("0:22.56", text(calc, R.id.avg_25_time));
		assertEquals("0:45.12", text(calc, R.id.avg_50_time));
		assertEquals("1:30.25", text(calc, R.id.avg_100_time));

		// a distance keeps the pace: 500 in 7:31.25; metres swap 500 for 400, in 6:01.00
		calc.findViewById(R.id.lap_time_calc_button_500).performClick();
		// The pace is kept: 180.50 / 200 × 500 = 451.25 s, or 7:31.25. Each spinner's position
		// equals its value.
		assertEquals(7, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_minutes)).getSelectedItemPosition());
		assertEquals(25, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_hundredths)).getSelectedItemPosition());
		// 400 takes the place of 500 at the same pace per length: 180.50 × 2 = 361.00 s, or
		// 6:01.00. The per-25 and per-100 figures stay as they were.
		calc.findViewById(R.id.lap_time_calc_button_LCM).performClick();
		idleUntil(() -> true);
		assertTrue(((RadioButton) calc.findViewById(R.id.lap_time_calc_button_400)).isChecked());
		assertFalse(calc.findViewById(R.id.lap_time_calc_button_500).isEnabled());
		assertEquals(6, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_minutes)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_seconds)).getSelectedItemPosition());
		assertEquals("0:22.56", text(calc, R.id.avg_25_time));
		assertEquals("1:30.25", text(calc, R.id.avg_100_time));
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void stopwatchLapsStopsUndoesResetsAndStartsOnAShake() {
		MainMenu mm = synced();
		SensorManager sensors = (SensorManager) mm.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the tab opens, so the stopwatch finds a sensor when it
		// sets up.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		NestedActivity watch = open(mm, TabDescriptor.Stopwatch);
		ListView laps = (ListView) watch.findViewById(R.id.stopWatchLapTable);
		View overlay = watch.findViewById(R.id.startButtonOverlay);
		TextView startStop = (TextView) watch.findViewById(R.id.stopwatchStopStartButton);
		TextView lapReset = (TextView) watch.findViewById(R.id.stopwatchLapButton);

		startStop.performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(mm.getString(R.string.Stop), startStop.getText().toString());
		// Lap 1 is taken at 1.50 s, then the watch runs 2.00 s more before the stop.
		run(1500);
		lapReset.performClick();
		run(2000);
		startStop.performClick();
		run(100);
		assertEquals(mm.getString(R.string.reset), lapReset.getText().toString());
		assertEquals(2, laps.getAdapter().getCount());
		View first = laps.getAdapter().getView(0, null, laps);
		assertEquals("1", ((TextView) first.findViewById(R.id.stopWatchRowLapNumber)).getText().toString());
		assertEquals("1.50", ((TextView) first.findViewById(R.id.stopWatchRowDelta)).getText().toString());
		assertEquals("0:01.50", ((TextView) first.findViewById(R.id.stopWatchRowRunningTime)).getText().toString());
		View second = laps.getAdapter().getView(1, null, laps);
		assertEquals("2", ((TextView) second.findViewById(R.id.stopWatchRowLapNumber)).getText().toString());
		// The stop records a final lap whose running time matches the elapsed display.
		assertEquals(text(watch, R.id.stopwatch_time_elapsed),
				((TextView) second.findViewById(R.id.stopWatchRowRunningTime)).getText().toString());

		// undo takes back the stop: the watch runs on
		mm.findViewById(R.id.extra_nav_button).performClick();
		assertEquals(mm.getString(R.string.Stop), startStop.getText().toString());
		// The undone stop also removes the lap it had recorded.
		assertEquals(1, laps.getAdapter().getCount());
		startStop.performClick();
		// Stop then reset clears every lap and brings back the start overlay.
		lapReset.performClick();
		assertEquals(0, laps.getAdapter().getCount());
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// shake to start, switched on in Preferences
		NestedActivity prefs = open(mm, TabDescriptor.Preferences);
		tap(prefs.getView(), "toggleShakeToStart");
		open(mm, TabDescriptor.Stopwatch);
		// A reading of gravity alone, at rest, does not count as a shake, so the watch stays
		// stopped.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		assertEquals(mm.getString(R.string.Start), startStop.getText().toString());
		// This reading has a magnitude of about 27.7 (√(12² + 25²)), which counts as a shake and
		// starts the watch.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 12, 0, 25 }).build());
		assertEquals(mm.getString(R.string.Stop), startStop.getText().toString());
		// Once started by a shake, the tab no longer listens to the sensor, so a later shake does
		// not stop it.
		assertFalse(shadowOf(sensors).hasListener(MainMenu.getCurrentOnDeckTabActivity()));
	}

	@Test
	public void preferencesTogglesAreSavedAndReadBackAtTheNextStart() {
		NestedActivity prefs = open(synced(), TabDescriptor.Preferences);
		for (int id : new int[] { R.id.inH2O, R.id.emptyRosters, R.id.leadLeg, R.id.visRosters, R.id.pref_help }) {
			// These rows are hidden in this app and so never reach the user.
			assertEquals(View.GONE, prefs.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, prefs.findViewById(R.id.shake_group).getVisibility());
		tap(prefs.getView(), "toggleShakeToStart");
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.shake_group).getVisibility());
		SeekBar bar = (SeekBar) prefs.findViewById(R.id.shake_sensitivity_bar);
		bar.setProgress(30);
		((PreferencesActivity) prefs).onStopTrackingTouch(bar);
		tap(prefs.getView(), "toggleVibrate");
		tap(prefs.getView(), "toggleRememberPasswords");
		tap(prefs.getView(), "toggleShowAge");
		tap(prefs.getView(), "toggleHideNav");
		// The first three taps end in stored true, while the show-age and hide-nav taps end in
		// stored false. Progress 30 is stored as 2.375.
		Preference saved = savedPreference();
		assertTrue(saved.shakeToStart.get() && saved.vibrateOnStart.get() && saved.rememberPasswords.get());
		assertFalse(saved.timeStandardShowAge.get() || saved.autoHideNavBar.get());
		assertEquals(2.375, saved.shakeSensitivity.get(), 1e-9);

		// Ending the process drops what is held in memory, so the restarted MainMenu must read
		// every value back from storage.
		endProcess();
		prefs = open(startMainMenu(savedUser()), TabDescriptor.Preferences);
		assertTrue(((CompoundButton) prefs.findViewById(R.id.preference_shake_start_button)).isChecked());
		assertTrue(((CompoundButton) prefs.findViewById(R.id.preference_vibrate_button)).isChecked());
		assertTrue(((CompoundButton) prefs.findViewById(R.id.preference_remember_pass_button)).isChecked());
		assertFalse(((CompoundButton) prefs.findViewById(R.id.preference_time_standards_showage_button)).isChecked());
		// The same saved sensitivity is shown on screen as "3.7".
		assertEquals("3.7", text(prefs, R.id.shake_sensitivity));
	}

	@Test
	public void defaultScreenIsWhereMainMenuOpensNext() {
		MainMenu mm = synced();
		NestedActivity prefs = open(mm, TabDescriptor.Preferences);
		((Spinner) prefs.findViewById(R.id.default_screen)).setSelection(mm.getValidTabs().indexOf(TabDescriptor.Stopwatch));
		idleUntil(() -> true);
		assertEquals(TabDescriptor.Stopwatch.getTabTag(), savedPreference().defaultScreen.get());

		endProcess();
		mm = startMainMenu(savedUser());
		// The new MainMenu opens on the saved default tab instead of its usual first tab.
		assertEquals(TabDescriptor.Stopwatch.getTabTag(), mm.getTabHost().getCurrentTabTag());
	}

	@Test
	public void timeStandardFilterAndPickerAreSaved() {
		NestedActivity prefs = open(synced(), TabDescriptor.Preferences);
		Spinner filter = (Spinner) prefs.findViewById(R.id.time_standard_filter_spinner);
		assertEquals(TimeStandardFiltering.values().length, filter.getAdapter().getCount());
		// The spinner holds one entry per TimeStandardFiltering value in ordinal order, so the
		// ordinal is the position.
		filter.setSelection(TimeStandardFiltering.StrictAgeFiltering.ordinal());
		idleUntil(() -> true);
		assertEquals(TimeStandardFiltering.StrictAgeFiltering, savedPreference().timeStandardFiltering.get());

		tap(prefs.getView(), "configureTimeStandards");
		idleUntil(() -> MainMenu.getTopActivity() instanceof TimeStandardPickerActivity);
		// Opening the picker alone leads to a non-empty saved list, without pressing Save.
		idleUntil(() -> savedPreference().visibleStandards.get().length > 0);
	}

	@Test
	public void downloadDatabaseForcesAFullSyncOnTheSyncScreen() {
		NestedActivity prefs = open(synced(), TabDescriptor.Preferences);
		// the sync screen comes up (50 ms) before the sync's network work is done, as on a phone
		holdingBackgroundWork(() -> {
			tap(prefs.getView(), "downloadDatabase");
			run(100);
			return null;
		});
		awaitSync();
		assertTrue(MainMenu.getTopActivity() instanceof SyncActivity);
		// The last request carrying " pgss " is the newest sync. lastDownload=0.0 shows it asked
		// for everything rather than the changes since the last download.
		String lastSync = server.store.events().stream().filter(e -> e.contains(" pgss ")).reduce((a, b) -> b).get();
		assertTrue(lastSync, lastSync.endsWith("lastDownload=0.0"));
		// The full-refresh flag is cleared once that sync has run.
		assertFalse(Team.getRootTeam(POMFactory.getFactory().getPOM()).forceFullRefresh.get());
	}

	private static void answerUploadCode(NestedActivity prefs, String code) {
		tap(prefs.getView(), "uploadDB");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(code);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
	}

	@Test
	public void uploadDbSendsTheDatabaseWithTheSupportCodeOnly() throws Exception {
		MainMenu mm = synced();
		NestedActivity prefs = open(mm, TabDescriptor.Preferences);
		answerUploadCode(prefs, "upload81");
		// A wrong code gets an error message, and after it is dismissed no upload reached the
		// server.
		assertEquals(mm.getString(R.string.incorrect_code), lastMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(server.store.events().stream().anyMatch(e -> e.contains("upload ")));

		// The upper-cased code is accepted, so the code is matched without regard to case.
		answerUploadCode(prefs, PreferencesActivity.UPLOAD_CODE.toUpperCase());
		idleUntil(() -> lastMessage().equals(mm.getString(R.string.db_sent)));
		String upload = server.store.events().stream().filter(e -> e.contains("upload ")).findFirst().get();
		assertTrue(upload, upload.contains("team=hsharks"));
		// The path of the uploaded file is the text after db=file: in the server's event.
		String file = upload.replaceAll(".* db=file:(\\S+).*", "$1");
		// An SQLite database file begins with the 15 ASCII bytes "SQLite format 3".
		assertEquals("SQLite format 3", new String(Files.readAllBytes(Paths.get(file)), 0, 15, "US-ASCII"));
	}

	/** The intent that a tab's button starts (no app needs to answer it here). */
	private static Intent started(TabDescriptor tab, String handler) {
		MainMenu mm = synced();
		tap(open(mm, tab).getView(), handler);
		// Robolectric records the intent without resolving it, so no app needs to be installed to
		// answer it.
		return shadowOf(mm).getNextStartedActivity();
	}

	@Test
	public void rateInStoreOpensTheStoreListing() {
		Intent store = started(TabDescriptor.Preferences, "rateInStore");
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.elrafen.ondeckparent", store.getDataString());
	}

	@Test
	public void postToFacebookPostsTheMessage() {
		NestedActivity prefs = open(synced(), TabDescriptor.Preferences);
		tap(prefs.getView(), "postToFacebook");
		idleUntil(() -> MainMenu.getTopActivity() instanceof FacebookActivity);
		NestedActivity fb = MainMenu.getTopActivity();
		tap(fb.getView(), "postToWall"); // nothing to post yet
		assertEquals(fb, MainMenu.getTopActivity());
		((EditText) fb.findViewById(R.id.message_text)).setText("Great meet today!");
		tap(fb.getView(), "postToWall");
		assertEquals(fb.getString(R.string.fb_posted), ShadowToast.getTextOfLatestToast());
		// After a successful post the Facebook screen closes and Preferences is back on top.
		assertEquals(prefs, MainMenu.getTopActivity());
	}

	@Test
	public void contactUsWritesToSupportAboutTheTeamUserAndDevice() {
		Intent mail = started(TabDescriptor.AboutTU, "contactUs");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_ondeckparentandroid), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		Context app = RuntimeEnvironment.getApplication();
		// The body opens with the app's name, the team "hsharks" and the user "pat", filled into
		// the email template.
		assertTrue(body, body.startsWith(app.getString(R.string.pref_email_body, app.getString(R.string.odap), "hsharks", "pat")));
		assertTrue(body, body.contains("\nBuild: ") && body.contains("\nCPU: ") && body.contains("Screen Size"));
	}
}
