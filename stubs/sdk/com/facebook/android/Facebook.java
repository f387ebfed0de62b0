// Stand-in for the social network's Android SDK session (com.facebook.android.Facebook); only the
// members the app calls. No network: authorize completes at once with a new session, and request
// answers from here, "false" when there is no valid session (the answer the app reads as a failure).
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	private static final String TAG = "Facebook";
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int posts;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	// A session holds a token that has not expired; an expiry of 0 never expires.
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * activity and activityCode go unused, no dialog ever shows, and the listener's error and
	 * cancel callbacks are never called.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(SESSION_SECONDS));
		Log.i(TAG, "authorized for " + String.join(",", permissions));
		listener.onComplete(values);
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	// A GET answers the object at graphPath; a POST keeps nothing but answers the new object's id.
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid())
			return "false";
		try {
			JSONObject answer = new JSONObject();
			if ("POST".equals(httpMethod)) {
				// Ids count from 1 for each Facebook object, so the second POST to me/feed answers
				// me/feed/2.
				answer.put("id", graphPath + "/" + (++posts));
				Log.i(TAG, "posted to " + graphPath + ": " + parameters);
			} else {
				answer.put("id", graphPath);
			}
			return answer.toString();
		} catch (JSONException e) {
			return "false";
		}
	}
}
