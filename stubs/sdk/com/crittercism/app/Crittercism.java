// Stand-in for the crash-reporting SDK (com.crittercism.app.Crittercism); only the members the app
// calls. It reaches no service: every call is written to android.util.Log under the tag "Crittercism".
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Crittercism {
	private static final String TAG = "Crittercism";

	private Crittercism() {
	}

	/**
	 * Nothing is stored, so the app id and the config have no effect on any later call.
	 */
	public static void initialize(Context context, String appId, CrittercismConfig config) {
		Log.i(TAG, "initialize: app " + appId + ", logcat reporting " + config.logcatReportingEnabled
				+ ", version code in version " + config.versionCodeInVersionString);
	}

	public static void setUsername(String username) {
		Log.i(TAG, "username: " + username);
	}

	public static void setMetadata(JSONObject metadata) {
		Log.i(TAG, "metadata: " + metadata);
	}

	// Called before initialize too; a breadcrumb needs no set-up here.
	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(TAG, "breadcrumb: " + breadcrumb);
	}

	public static void logHandledException(Throwable t) {
		Log.w(TAG, "handled exception", t);
	}
}
