/*
 * Receives Google Cloud Messaging callbacks and keeps the server's record of this device's push
 * token current. register checks the device, requests a GCM registration if none exists, and
 * passes the stored token to updateToken. updateToken resolves the logged-in account and hands the
 * server call to RegisterTask off the main thread, which records the outcome through
 * GCMRegistrar.setRegisteredOnServer. Incoming messages are routed by their numeric "code" extra:
 * instant messages only notify, while seeded and results messages also broadcast a sync intent.
 */
package com.elrafen.ondeckparent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeck.util.AndroidStringUtils;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class GCMIntentService extends GCMBaseIntentService
{	
	private static final String TAG = "GCMIntentService";
	/**
	 * The constructor and register both pick between these sender IDs using Dependencies.isParent.
	 */
	private static final String COACH_SENDERID = "YOUR_COACH_SENDER_ID";
	private static final String PARENT_SENDERID = "YOUR_PARENT_SENDER_ID";

	/**
	 * The error, seeded and results codes double as notification IDs and PendingIntent request
	 * codes, so a new message of one of these types replaces the earlier notification of that
	 * type.
	 */
	private static final int MSGTYPE_ERR = 0;
	public static final int MSGTYPE_SEEDED = 1;
	public static final int MSGTYPE_RESULTS = 2;
	private static final int MSGTYPE_INSTANT_MSG = 3;

	public GCMIntentService()
	{
		super(Dependencies.isParent.make()? PARENT_SENDERID : COACH_SENDERID );
	}

	protected void onError(Context context, String errorId)
	{
		Log.i(TAG, "onError: " + errorId);
		// Only ACCOUNT_MISSING reaches the user, as a notification under ID 0 with the
		// need_google_acct text; every other error is only logged.
		if (errorId != null && errorId.equals("ACCOUNT_MISSING"))
		{
			generateNotification(context, MSGTYPE_ERR,
                    AndroidStringUtils.formattedHtml(getResources(), R.string.need_google_acct).toString());
		}
	}

	protected boolean onRecoverableError(Context context, String errorId)
	{
		Log.i(TAG, "Received recoverable error: " + errorId);
		//Return true if we are able to recover; false otherwise.
		return super.onRecoverableError(context, errorId);
	}
	
	protected void onMessage(Context context, Intent intent)
	{
		Log.i(TAG, "onMessage: " + intent.getStringExtra("message") + ", code=" + intent.getStringExtra("code"));
	
		// -1 matches no message type, so a missing or non-numeric code falls through to the final
		// branch and is only logged.
		int code = -1;
		String codestr = intent.getStringExtra("code");
		if (codestr != null)
		{
			try
			{
				code = Integer.parseInt(codestr);
			}
			catch(NumberFormatException e)
			{	// Leave the code at -1 if it is invalid.
			}			
		}

		if(code == MSGTYPE_INSTANT_MSG) {
			String tag = intent.getStringExtra("tag");
			// Instant messages use their numeric "tag" extra as the notification ID, so distinct
			// tags keep separate notifications while a repeated tag replaces the earlier one.
			int num = Integer.parseInt(tag);
			generateNotification(context, num, intent.getStringExtra("message"), intent.getExtras());
		} else if (code == MSGTYPE_SEEDED || code == MSGTYPE_RESULTS) {
		   //need to launch a sync to fetch data
		   MainMenu.setPushIntent(intent);
		   // Chooses the ACTION_SYNCMM action when MainMenu is running and ACTION_SYNC otherwise.
		   boolean shouldTargetMainMenu = MainMenu.isRunning();
		   Log.i(TAG, "onMessage: is MainMenu running? " + shouldTargetMainMenu);
		   Intent syncIntent = buildSyncIntent(context, intent.getExtras(), shouldTargetMainMenu);
		   // Clears the activity flags that buildSyncIntent set, because this intent is sent as a
		   // broadcast rather than used to start an activity.
		   syncIntent.setFlags(0);
		   context.sendBroadcast(syncIntent);
			
		   generateNotification(context, code, intent.getStringExtra("message"), intent.getExtras());
		} else {
			Log.i(TAG,"GCMIntentService#onMessage: received a PN code that hasn't been implemented yet!");
			Log.i(TAG,"code == " + codestr);
		}
	}
	

	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "onDeletedMessages: Received deleted messages notification");
	}
	
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(TAG, "onRegistered: " + registrationId);
		updateToken(context, registrationId);
	}
	
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "onUnregistered: " + registrationId);
		// A null token makes RegisterTask skip the server request and mark the device as not
		// registered on the server.
		updateToken(context, null);
	}
	
	
	/**
	 * Create a notification to be posted in the status bar.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, int msgType, String message){
		generateNotification(context, msgType, message, null);
	}
	
    @SuppressWarnings("deprecation")
	private static void generateNotification(Context context, int msgType, String message, Bundle extras){
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, message, when);
        // Tapping the notification targets the ACTION_SYNC action with the push extras copied in;
        // targetMainMenu is always false here.
        Intent notificationIntent = buildSyncIntent(context, extras, false);
		// Because of FLAG_UPDATE_CURRENT with msgType as the request code, a newer notification of
		// the same type replaces the extras in the existing pending intent instead of creating a
		// second one.
		PendingIntent intent = PendingIntent.getActivity(context, msgType, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, intent);
	    // The notification disappears once tapped, and its sound and vibration use the system
	    // defaults.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;

		notificationManager.notify(msgType, notification);
	}
	
	private static Intent buildSyncIntent(Context context, Bundle extras, boolean targetMainMenu) {
        Intent syncIntent = new Intent(targetMainMenu?"com.elrafen.ACTION_SYNCMM":"com.elrafen.ACTION_SYNC");
        if (extras != null)
        {	// Copy the push extras into the sync intent.
            // Each extra is read as a string and stored under the com.elrafen.ondeck.push. prefix,
            // so "message" becomes "com.elrafen.ondeck.push.message"; an extra that is not a
            // string is copied as null.
            for(String key :  extras.keySet())
            {
                String value = extras.getString(key);
				syncIntent.putExtra("com.elrafen.ondeck.push."+key, value);
            }
        }
		// If the target activity already exists in the task, these flags clear the activities
		// above it and deliver the intent to that instance instead of creating another.
		syncIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        return syncIntent;
    }
	
	
	private static void updateToken(Context context, String token)
	{
		Log.i(TAG, "updateToken: " + token);
		// This will be run in an async task to avoid NetworkOnMainThreadExceptions...
		int accountID = 0;
		if (POMFactory.getFactory() != null)
		{
			POM pom = POMFactory.getFactory().getPOM();
			if (pom != null)
			{
				User user = MainMenu.getActiveUser();
				if (user != null)
					accountID = user.userID.get();
			}
		}
		
		if (accountID == 0)
		{
			Log.i(TAG,"Not logged in before starting GCM?");
		}
		
		// Registering a real token needs an account, so this case skips the task. A null token
		// (unregistering) still runs the task, with account 0.
		if (accountID == 0 && token != null)
		{	// A token can't be registered without a logged-in account.
			// Skip the task and set RegisteredOnServer to false, even though this is an invalid case.
			Log.e(TAG, "Trying to update GCM Token when Not logged in??");
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
		else
		{
			Log.i(TAG,"GCMIntentService: account=" + accountID);
			RegisterTask task = new RegisterTask();
			// The arguments are passed in the order doInBackground unpacks them: context, token,
			// then the boxed account ID.
			task.execute(context, token, Integer.valueOf(accountID));
		}
	}

	/**
	 * Register and deregister GCM tokens with the server.
	 */
	private static class RegisterTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			Context context = (Context)params[0];
			String token = (String)params[1];
			int accountID = (Integer)params[2];
			
			boolean success = false;
			Log.d(TAG, "RegisterTask: acct=" + accountID + ", token=" + token);
			// A null or empty token skips the request and leaves success false.
			if ( token != null && token.length() > 0 )
			{
				try
				{
					ConnectionProfile cp = ConnectionProfile.profileFactory.make();
					URI regURI = cp.getPushTokenURI(token, accountID, "add");
					Log.d(TAG, "URI: " + regURI.toASCIIString());
					HttpGet get = new HttpGet(regURI);
					HttpResponse resp = HttpManager.execute(get);
					// Only HTTP 200 counts as success; any other status, and any exception, leave
					// success false.
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						success = true;
						Log.d(TAG, "(Un)Registered Push Token: " + token);
					}
					else
					{
						Log.e(TAG, "Unable to (un)registor Push Token with Server: " +
								resp.getStatusLine().toString() + ", token=" + token);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "Unable to contact server for Push Token registration", e);
				}
			}
			// The server-registered flag is set true only after a 200 response for a non-empty
			// token; every other path clears it.
			GCMRegistrar.setRegisteredOnServer(context, success && token != null);
			return null;
		}
	}	
	
	/**
	 * Registers with GCM if needed and sends the current token to the server.
	 * @param context the Android Context (for GCMRegistrar)
	 */
	public static void register(Context context)
	{
		final int platformVer = Build.VERSION.SDK_INT;
		try
		{	// GCM is only used on API level 8 and above
			// Devices below API level 8 skip GCM entirely. checkDevice throws
			// UnsupportedOperationException on devices without GCM support, and the catch below
			// logs it.
			if (platformVer >= 8)
			{
				GCMRegistrar.checkDevice(context);
	
				Log.i(TAG, "register: Server lifespan  : " + GCMRegistrar.getRegisterOnServerLifespan(context));
				Log.d(TAG, "register: RegistrationID   : " + GCMRegistrar.getRegistrationId(context));
				Log.i(TAG, "register: GCM Registered   : " + GCMRegistrar.isRegistered(context));
				Log.i(TAG, "register: Server Registered: " + GCMRegistrar.isRegisteredOnServer(context));
				// A new registration is requested only when none is stored. The token is still
				// sent to the server on every call, and it may be empty until onRegistered
				// delivers one.
				if (!GCMRegistrar.isRegistered(context))
				{
					GCMRegistrar.register(context, Dependencies.isParent.make() ? PARENT_SENDERID : COACH_SENDERID);
				}
				updateToken(context, GCMRegistrar.getRegistrationId(context));
			}
		}
		catch (UnsupportedOperationException e)
		{
			Log.i(TAG,"register: This device does not support GCM");
		}		
	}
}
