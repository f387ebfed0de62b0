/*
 * Posts a message the user types, with an optional link, to the signed-in user's Facebook feed
 * from a nested screen. The constructors load a saved access token and expiry from private shared
 * preferences into the shared Facebook session. populateView fills the text box with any preset
 * message. postToWall(View) reads the box and either posts at once when the session is valid, or
 * opens the login dialog, whose listener saves the new credentials and then posts. A post attempt
 * ends with a toast and finish(), as do failed, errored or cancelled logins.
 */
package com.elrafen.ondeck.activities.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class FacebookActivity extends NestedActivity
{
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String TAG = "FacebookActivity";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-credentials";
    private static final String REQUEST_TARGET = "me";
    private static final String REQUEST_TARGET_ACTION = "me/feed";
    private static final String REQUEST_METHOD = "POST";
    private static final String FBPARM_MESSAGE = "message";
    private static final String FBPARM_LINK = "link";
    private static final String REQ_FAILED = "false";
    /**
     * Permission requested in the login dialog so the session may publish to the feed.
     */
    private static final String[] PERMISSIONS = new String[] { "publish_stream" };

    /**
     * Session shared by every method and by LoginDialogListener; the constructor fills it from
     * stored credentials before any post is tried.
     */
    private Facebook facebook = new Facebook(APP_ID);
    
    private TUEditText msgtb;
    private String messageToPost;
    private String linkParam;
    
    
    public FacebookActivity(OnDeckTabActivity root, ViewGroup group) 
    {
    	super(root, R.layout.facebook_post, group);
        // Restoring here lets postToWall skip the login dialog when a stored token is still valid;
        // the returned validity is ignored.
        restoreCredentials(facebook);
    }

    public FacebookActivity(OnDeckTabActivity root, ViewGroup group, String message)  
    {
    	this(root, group);
        // A preset message lands in the text box when populateView runs, and is replaced by
        // whatever the box holds at post time.
        this.messageToPost = message;
    }

    public FacebookActivity(OnDeckTabActivity root, ViewGroup group, String msg, String link) 
    {
        this(root, group);
        this.messageToPost = msg;
        this.linkParam = link;
    }
           
	@Override
	public void populateView(View v) 
    {
		msgtb = (TUEditText)findViewById(R.id.message_text);
		if (messageToPost != null)
		{
			msgtb.setText(messageToPost);
		} 
	}
		
    // store credentials in shared preference
    public boolean saveCredentials(Facebook facebook) 
    {
        SharedPreferences.Editor editor = 
        	getActivity().getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    // retrieve credentials from shared preference
    public boolean restoreCredentials(Facebook facebook) 
    {
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        // Missing keys give a null token and a zero expiry, so a first run reports no valid
        // session and a post goes through login.
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }

    // posts the entered message, logging in first if there is no valid session
    public void postToWall(View v) 
    {
        // The box's text overwrites any preset message, so the listener later posts what the user
        // actually typed; empty text does nothing, with no toast and no finish().
        messageToPost = msgtb.getText().toString();
    	if (messageToPost != null && messageToPost.length() > 0)
    	{
	        if (!facebook.isSessionValid()) 
	        {
	            loginAndPostToWall();
	        } else 
	        {
	            postToWall(messageToPost);
	        }
    	}  
    }

    // logs in; the message is posted once the login completes
    public void loginAndPostToWall() 
    {
        // The result arrives in LoginDialogListener, which posts messageToPost after a successful
        // login.
        facebook.authorize(getActivity(), PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
    }

    /**
     * The message and, if set, the link go as parameters of a POST to the feed; finish() in the
     * finally block closes the screen after success, failure or an exception.
     */
    public void postToWall(String message) 
    {
        Bundle parameters = new Bundle();
        parameters.putString(FBPARM_MESSAGE, message);
        if (linkParam != null) 
        	parameters.putString(FBPARM_LINK, linkParam);
        try 
        {
            facebook.request(REQUEST_TARGET);
            String response = facebook.request(REQUEST_TARGET_ACTION, parameters, REQUEST_METHOD);
            Log.d(TAG, "got response: " + response);
            // A null, empty or literal "false" response counts as failure, e.g. a response of
            // "false" shows fb_post_failed while any other text shows fb_posted.
            if (response == null || response.length() == 0 || response.equals(REQ_FAILED)) 
            	showToast(R.string.fb_post_failed);
            else
                showToast(R.string.fb_posted);
        }
        catch (Exception e)
        {
            showToast(R.string.fb_post_failed);
            Log.e(TAG, "Failed to post to wall", e);
        }
        finally 
        {
        	finish();
        }
    }

    // Show message toast to user 
    private void showToast(int msgid) 
    {
        Toast t = Toast.makeText(getActivity().getApplicationContext(), getString(msgid), Toast.LENGTH_SHORT);
        t.show();    	
    }
        
    // Handles the result of the Facebook login dialog.
	class LoginDialogListener implements Facebook.DialogListener 
    {
        @Override
        public void onComplete(Bundle values) 
        {
            // Saved before posting so a later screen's constructor can restore this session
            // without a new login.
            saveCredentials(facebook);
            // A null message skips the post, and the screen then stays open.
            if (messageToPost != null)
            	 postToWall(messageToPost);
        }
        @Override
        public void onFacebookError(FacebookError error) 
        {
            // Each failure callback shows the same toast and closes the screen without posting.
            showToast(R.string.fb_authenticate_fail);
            finish();
        }
        @Override
        public void onError(DialogError error) 
        {
            showToast(R.string.fb_authenticate_fail);
            finish();
        }
        @Override
        public void onCancel()
        {
            showToast(R.string.fb_authenticate_fail);
            finish();
        }
    }

	public String getMessageToPost() {
		return messageToPost;
	}

	public void setMessageToPost(String messageToPost) {
		this.messageToPost = messageToPost;
	}

	public String getLinkParam() {
		return linkParam;
	}

	public void setLinkParam(String linkParam) {
		this.linkParam = linkParam;
	}

}
