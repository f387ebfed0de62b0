// Stand-in for the push-messaging client library's registrar (com.google.android.gcm.GCMRegistrar);
// only the members the app calls. No push service can be reached here: checkDevice refuses a device
// without Google services, register asks for nothing, and the registration id stays empty until a
// REGISTRATION intent brings one to GCMBaseIntentService. The state is kept in shared preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS = "gcm-stand-in";
	private static final String REG_ID = "registration_id";
	private static final String ON_SERVER = "on_server";
	private static final String ON_SERVER_UNTIL = "on_server_until";
	private static final String GOOGLE_SERVICES = "com.google.android.gsf";
	private static final long LIFESPAN = 7L * 24 * 60 * 60 * 1000;

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		try {
			// Only the Google services package is checked; the library also refuses devices below
			// API level 8.
			context.getPackageManager().getPackageInfo(GOOGLE_SERVICES, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device has no Google services (" + GOOGLE_SERVICES + ")");
		}
	}

	public static void register(Context context, String... senderIds) {
		Log.i(TAG, "register: no push service to ask for senders " + String.join(",", senderIds));
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, the id is not cleared when the app's version changes.
		return prefs(context).getString(REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences prefs = prefs(context);
		return prefs.getBoolean(ON_SERVER, false)
				&& System.currentTimeMillis() < prefs.getLong(ON_SERVER_UNTIL, 0);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag)
				.putLong(ON_SERVER_UNTIL, System.currentTimeMillis() + getRegisterOnServerLifespan(context))
				.commit();
	}

	public static long getRegisterOnServerLifespan(Context context) {
		// Fixed here; the library reads it from its preferences, seven days by default.
		return LIFESPAN;
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
