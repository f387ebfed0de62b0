/*
 * Checks when the rating prompt appears across repeated launches, driven by an open counter and a
 * last-asked time kept in the app's "OnDeckParent" preferences. Each reopen ends the process, logs
 * in again and scans the shown dialogs for the one whose message is the rating prompt. The test
 * backdates the last-asked time to skip the wait between prompts, and drains started activities to
 * see whether the store listing was opened.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest extends AppHost {

	/**
	 * 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, one day more than the two weeks the test name says
	 * the prompt waits.
	 */
	private static final long FIFTEEN_DAYS = 15L * 24 * 3600 * 1000;

	/** Ends the app, logs in again as the saved user and returns the rating prompt shown, or null. */
	private static AlertDialog reopen() {
		endProcess();
		// Clears the list of shown dialogs so a prompt left over from the previous launch cannot
		// be returned.
		ShadowDialog.reset();
		startMainMenu(savedUser());
		idleUntil(() -> true);
		String ask = RuntimeEnvironment.getApplication().getString(R.string.prompt_for_rating);
		// Only a dialog still showing and carrying exactly the prompt text counts, so other alerts
		// shown at login are ignored.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && ask.equals(shadowOf((AlertDialog) d).getMessage().toString()))
				return (AlertDialog) d;
		return null;
	}

	/** The next activity the app started to view something (the store listing), or null. */
	private static Intent viewed() {
		Intent i;
		// Each call consumes started intents, discarding the ones that are not ACTION_VIEW, so a
		// later call sees only newer starts.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				return i;
		return null;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("OnDeckParent", 0);
	}

	private static void askedFifteenDaysAgo() {
		// commit writes synchronously, so the backdated time is stored before the next reopen
		// reads it.
		prefs().edit().putLong("parentlastDateAsked", System.currentTimeMillis() - FIFTEEN_DAYS).commit();
	}

	@Test
	public void thirdOpenAsksLaterWaitsTwoWeeksNowOpensTheStoreAndEndsThePrompts() {
		startMainMenu();
		awaitSync();
		// startMainMenu was the first open, so the prompt stays away until the count reaches 3.
		assertNull(reopen()); // the second open
		AlertDialog prompt = reopen(); // the third
		assertEquals(3, prefs().getInt(LoginActivity.PREF_OPEN_COUNT, 0));
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		JobsTest.answer(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertNull(viewed());
		assertNull(reopen()); // asked just now

		askedFifteenDaysAgo();
		prompt = reopen();
		assertEquals("Now", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		JobsTest.answer(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.elrafen.ondeckparent", viewed().getDataString());

		askedFifteenDaysAgo();
		assertNull(reopen()); // rated: no more prompts
	}
}
