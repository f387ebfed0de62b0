// Stand-in for the push-messaging client library's receiver (com.google.android.gcm.GCMBroadcastReceiver),
// named by the manifest: it hands the RECEIVE and REGISTRATION intents to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the library's receiver, no wake lock is taken and no result set.
		context.startService(service);
	}
}
