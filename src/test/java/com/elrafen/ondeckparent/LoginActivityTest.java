/*
 * Robolectric tests of the parent login screen, built on AppHost's helpers for starting the
 * screen, making users and logging in over the network. Each test drives the activity the way a
 * user would: it finds a view by its visible text, clicks it, and drains the main looper so posted
 * work and dialogs exist before it asserts. The tests cover the region spinner and the delayed
 * new-version dialog, the login and help buttons, and the About page. The last test covers the
 * three network outcomes: success saves a User preference and starts MainMenu, while wrong
 * credentials or no connectivity show a message and start nothing.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.prefs.User;

import host.HostDevice;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHost {

	/**
	 * Depth-first search from v for the first TextView whose text equals text character for
	 * character. It returns null when nothing matches. The loop condition doubles as the ViewGroup
	 * check, so leaf views never enter it.
	 */
	static View withText(View v, String text) {
		// contentEquals compares against the CharSequence itself, so styled or non-String text
		// still matches by its characters.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The main looper is idled after the click so handlers and dialogs posted by it are in place
	 * when the caller asserts. If no view shows label, withText returns null and the click throws.
	 */
	private static void click(LoginActivity login, String label) {
		withText(login.getWindow().getDecorView(), label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheFormThenTheNewVersionDialog() {
		LoginActivity login = startLogin();
		Spinner regions = login.findViewById(R.id.region_spinner);
		TeamLocation[] shown = TeamLocation.locationsToShow(false);
		// The spinner must hold exactly locationsToShow(false), in the same order and with no
		// extra entries.
		assertEquals(shown.length, regions.getCount());
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], regions.getItemAtPosition(i));
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// No dialog is up right after start; advancing the clock one second lets the delayed
		// new-version dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("New OnDeck Available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void loginButtonOnlyOffersTheNewVersion() {
		LoginActivity login = startLogin();
		click(login, "Log in");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The Log in button does not log in here; it only raises the unsupported-version message.
		assertTrue(shadowOf(d).getMessage().toString().contains("no longer supports this version"));

		// The positive button must start an ACTION_VIEW intent for the store listing while the
		// login screen stays open.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.elrafen.ondeck", store.getDataString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void helpAndAbout() {
		LoginActivity login = startLogin();
		click(login, "Help");
		// The help string resource is compared as plain text after Html.fromHtml, so its markup
		// does not affect the match.
		CharSequence help = Html.fromHtml(login.getString(R.string.parent_login_help));
		assertEquals(help.toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(login, "About");
		Intent about = shadowOf(login).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The recorded About intent is built into a real AboutActivity. This checks that its web
		// view loads the bundled asset and that its Back button finishes it.
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		WebView web = page.findViewById(R.id.about_web_view);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		withText(page.getWindow().getDecorView(), "Back").performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void networkLoginSavesTheUserAndStartsMainMenu() {
		Intent main = networkLogin(startLogin(), user("morgan", "admin90"));
		assertEquals(MainMenu.class.getName(), main.getComponent().getClassName());
		User saved = new User();
		PreferenceManager prefs = PreferenceManager.getManager(org.robolectric.RuntimeEnvironment.getApplication());
		// The saved user is found by the "user" long extra used as its ManagedObject.ID. The -1
		// default makes findAny fail if the extra is absent.
		assertTrue(prefs.findAny(saved, ManagedObject.ID, main.getLongExtra("user", -1)));
		assertEquals(1003, saved.userID.get());
		assertEquals(AdminType.toAdminType(90), saved.adminType.get());

		LoginActivity wrong = startLogin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the new-version dialog is shown first
		// networkLogin returns null here because no activity starts. The error text names the
		// team.
		assertNull(networkLogin(wrong, user("jordan", "lane5")));
		AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The user name or password is not right for team hsharks.", shadowOf(said).getMessage().toString().trim());
		// Dismissing the error must leave the screen open with nothing started, so the user can
		// try again.
		said.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertFalse(wrong.isFinishing());

		// Offline from here on, the same valid login yields the connectivity message instead of a
		// start.
		HostDevice.offline();
		LoginActivity offline = startLogin();
		assertNull(networkLogin(offline, user("morgan", "admin90")));
		assertEquals(offline.getString(R.string.login_no_connectivity),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
