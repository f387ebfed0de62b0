/*
 * Forwards a broadcast as an activity start, bringing MainMenu to the front with the broadcast's
 * contents.
 */
package com.elrafen.ondeckparent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that GCMIntentService sends for a seeded or results push while MainMenu
 * runs (com.elrafen.ACTION_SYNCMM) and brings MainMenu to the front with it; MainMenu.onNewIntent
 * then handles the push that GCMIntentService stored.
 */
public class SyncIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Copying the broadcast intent carries its action and extras through to MainMenu.
		Intent mainMenu = new Intent(intent);
		mainMenu.setClass(context, MainMenu.class);
		// NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP delivers
		// the intent to a MainMenu already on top through onNewIntent instead of creating a new
		// one.
		mainMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(mainMenu);
	}
}
