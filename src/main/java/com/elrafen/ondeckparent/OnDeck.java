/*
 * Application subclass whose onCreate only calls the base implementation.
 */
package com.elrafen.ondeckparent;

import android.app.Application;

public class OnDeck extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
}
