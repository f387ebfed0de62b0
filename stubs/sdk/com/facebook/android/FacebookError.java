// Stand-in for the social network's Android SDK error from the service (com.facebook.android.FacebookError);
// named by the app's DialogListener, never raised by the stand-in session.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
