package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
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
		ViewGroup icons = mm.findViewById(R.id.tabs);
		icons.getChildAt(mm.getValidTabs().indexOf(tab)).performClick();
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
		assertTrue(handler, find(v, handler));
		idleUntil(() -> true);
	}

	private static boolean find(View v, String handler) {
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
		assertEquals("0:22.56", text(calc, R.id.avg_25_time));
		assertEquals("0:45.12", text(calc, R.id.avg_50_time));
		assertEquals("1:30.25", text(calc, R.id.avg_100_time));

		// a distance keeps the pace: 500 in 7:31.25; metres swap 500 for 400, in 6:01.00
		calc.findViewById(R.id.lap_time_calc_button_500).performClick();
		assertEquals(7, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_minutes)).getSelectedItemPosition());
		assertEquals(25, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_hundredths)).getSelectedItemPosition());
		calc.findViewById(R.id.lap_time_calc_button_LCM).performClick();
		idleUntil(() -> true);
		assertTrue(((RadioButton) calc.findViewById(R.id.lap_time_calc_button_400)).isChecked());
		assertFalse(calc.findViewById(R.id.lap_time_calc_button_500).isEnabled());
		assertEquals(6, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_minutes)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) calc.findViewById(R.id.lap_timer_spinner_seconds)).getSelectedItemPosition());
		assertEquals("0:22.56", text(calc, R.id.avg_25_time));
		assertEquals("1:30.25", text(calc, R.id.avg_100_time));
	}
}
