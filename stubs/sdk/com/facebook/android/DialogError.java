// Stand-in for the social network's Android SDK login dialog error (com.facebook.android.DialogError);
// named by the app's DialogListener, never raised by the stand-in session.
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
