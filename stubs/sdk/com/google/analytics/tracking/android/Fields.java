// Stand-in for the analytics SDK's parameter names (com.google.analytics.tracking.android.Fields);
// only the member the app calls.
package com.google.analytics.tracking.android;

public class Fields {
	private Fields() {
	}

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
