/*
 * Walks the app from the login screen through a network login, MainMenu's first sync and the
 * slide-out menu, saving a picture of each stage. Native graphics mode lets Robolectric really
 * draw views into bitmaps. Each stage is first given a second of main-looper time so dialogs and
 * slide animations settle before screenshot renders the window.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start run (README: "Start the app"): the team server's replacement, the login screen with its
 * "New OnDeck Available!" dialog, then, behind the login check, MainMenu, the first sync on the Sync
 * tab and the open drawer, each screen written as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

	/**
	 * Relative path, so the files land under the directory the test JVM runs in.
	 */
	private static final File DIR = new File("target/screens");

	@Test
	public void run() throws IOException {
		LoginActivity login = startLogin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screenshot(login, ShadowAlertDialog.getLatestAlertDialog(), "1-login.png");

		Intent main = networkLogin(login, user("pat", "swim4fun"));
		assertNotNull(main);
		MainMenu mm = startMainMenu(main);
		// MainMenu opens on the Sync tab, which runs the first sync.
		assertEquals(TabDescriptor.Sync.getTabTag(), mm.getTabHost().getCurrentTabTag());
		awaitSync(); // the first sync ends with the drawer slid open (MainMenu.showWithSlide)
		View menu = mm.findViewById(R.id.menu_button);
		// The drawer is already open after the first sync, so this click closes it to show the
		// Sync tab alone.
		menu.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screenshot(mm, null, "2-sync.png");

		// The second click slides the drawer open again for its own picture.
		menu.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screenshot(mm, null, "3-drawer.png");
	}

	/** Draws the activity's window, and a dialog's window centred over it on a dimmed screen. */
	private static void screenshot(Activity a, Dialog dialog, String name) throws IOException {
		View screen = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the window must already be laid out; a zero
		// size makes createBitmap fail.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		screen.draw(c);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// 0x99 alpha darkens the whole activity picture, drawn before the translate so it
			// covers the full screen.
			c.drawColor(0x99000000);
			// Centres the dialog: a 480-wide screen and a 400-wide dialog give an x offset of (480
			// − 400) / 2 = 40.
			c.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(c);
		}
		DIR.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(DIR, name))) {
			// PNG is lossless, so the quality of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + new File(DIR, name));
	}
}
