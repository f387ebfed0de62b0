// Stand-in for the crash-reporting SDK's settings (com.crittercism.app.CrittercismConfig); only the
// members the app calls. Nothing is sent anywhere: Crittercism writes what it is told to the log.
package com.crittercism.app;

public class CrittercismConfig {
	boolean logcatReportingEnabled;
	boolean versionCodeInVersionString;

	/**
	 * The flag changes only the line that initialize writes to the log.
	 */
	public void setLogcatReportingEnabled(boolean enabled) {
		logcatReportingEnabled = enabled;
	}

	public void setVersionCodeToBeIncludedInVersionString(boolean included) {
		versionCodeInVersionString = included;
	}
}
