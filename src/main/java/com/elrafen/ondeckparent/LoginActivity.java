/*
 * Runs a login screen with a form for username, password, team alias, region and remember-me. When
 * MainMenu is not already running, onCreate sets up the form, crash reporting, duplicate-user
 * cleanup and a delayed prompt to open the store listing; otherwise onResume forwards to MainMenu.
 * The private login path validates the form and selects the region's connection profile. It then
 * either matches a stored user locally or copies the form into the static userUsedToPrefillForm
 * and runs LoginTask, first sending the user to TermsActivity if terms are not yet agreed.
 * LoginTask's result flows through finishLogin into loginSucceeded, which switches the team
 * database, tags crash reports, counts opens and starts MainMenu.
 */
package com.elrafen.ondeckparent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.db.android.EntityManagerFactory;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.util.UserFunctions;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.util.Function0;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnKeyListener so the three text fields share one onKey handler for Back and Enter.
 */
public class LoginActivity extends Activity implements View.OnKeyListener {
	
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Application identifier passed to Crittercism.initialize when reporting is enabled.
	 */
	private static final String CRITTERCISM_ID = "YOUR_CRITTERCISM_APP_ID";
	/**
	 * When true, initializeCrittercism and configureCrittercismUser skip every Crittercism call;
	 * this class never assigns it again, so it stays false.
	 */
	private boolean disableCrittercism = false;
	
	/**
	 * Request code for TermsActivity; onActivityResult reacts only to results carrying this code.
	 */
	static final private int TERMS_ACTIVITY = 1;
	
	/**
	 * Runs the network login off the UI thread: doInBackground builds the region's login URI and
	 * calls doLogin, then onPostExecute, back on the UI thread, shows any server messages before
	 * finishLogin. It posts through the activity's handler, so handler must be set before execute.
	 */
	class LoginTask extends AsyncTask<User, Object, Boolean> {
		
		/**
		 * The User passed to execute; doLogin fills its admin type, id and last-used date on
		 * success, and onPostExecute hands it to finishLogin.
		 */
		private User rememberedUser;
		
		/**
		 * Text of the response's message elements, one per line; it stays empty if the request
		 * throws or the status is not 200, which makes onPostExecute skip the dialog.
		 */
		private String loginMsg = "";
		
		@Override
		protected Boolean doInBackground(User... params) {
			
			// Only the first argument is read; doNetworkLogin always passes exactly one user.
			rememberedUser = params[0];
			
			boolean loginSucceeded = false;

			// Reads the profile that configureConnectionProfile installed for the selected region;
			// in login() that happens before this task is started.
			ConnectionProfile connPro = ConnectionProfile.profileFactory.make();

			try {
				
				URI uri = connPro.getLoginURI(rememberedUser);
				

				loginSucceeded = doLogin(uri);

				
				
			} catch (Exception e) {
				
				// Any failure, including a timeout from executeGet or a number too large for
				// parseInt, leaves loginSucceeded false and queues the no-connectivity dialog.
				Log.e(TAG, "doInBackground: Login failed: " + e.getMessage());
				networkError();
				
			}


			return loginSucceeded;


		}
		
		/**
		 * Runs on the background thread, so the dialog is posted through handler, which was
		 * created on the UI thread, because dialogs must be shown from there.
		 */
		private void networkError() {
			Log.e(TAG, "network error!");
			handler.post(new Runnable() {

				@Override
				public void run() {
					makeAndShowDialogWithListener(
						getResources().getString(R.string.login_no_connectivity),
						null
					);
				}
			});
		}
		/**
		 * Reads the whole body, then looks for a login element whose success, access and accountID
		 * attributes are all decimal digits. The user is updated and upserted only when success is
		 * above zero. Example: a body containing login success="1" access="2" accountID="57" sets
		 * the admin type from 2 and userID to 57 and returns true, while success="0" or no match
		 * returns false.
		 */
		private boolean doLogin(URI uri) throws IOException {

			boolean loginSucceeded = false;
			HttpResponse resp = executeGet(uri);
			
			if (resp.getStatusLine().getStatusCode() == 200) {
				
				HttpEntity entity = resp.getEntity();
				InputStream in = entity.getContent();
				StringWriter sw = new StringWriter();
				
				// readLine drops line terminators, so the body is joined into one string with no
				// separators between lines.
				LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					sw.append(line);
				}
				reader.close();
				sw.close();
				String result = sw.toString();
				
				// Case-insensitive, but the attributes must appear in exactly this order,
				// separated by whitespace, with unsigned digit values; anything else makes find
				// fail and the login count as failed.
				Pattern p = Pattern.compile("login\\s+success=\"(\\d+)\"\\s+access=\"(\\d+)\"\\s+accountID=\"(\\d+)\"", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(result);
				
				// Messages are extracted before the match is checked, so server messages still
				// reach onPostExecute when the login is rejected.
				loginMsg = extractMessageTags(result);
				
				if (m.find()) {
				
					// A digit run too large for an int throws NumberFormatException here, which
					// doInBackground catches and reports as a connectivity error.
					int success = Integer.parseInt(m.group(1));
					int access = Integer.parseInt(m.group(2));
					int accountID = Integer.parseInt(m.group(3));
					
					if (success > 0) {
						PreferenceManager prefsPOM = PreferenceManager.getManager(LoginActivity.this);
						
						rememberedUser.adminType.set(AdminType.toAdminType(access));
						rememberedUser.userID.set(accountID);
						rememberedUser.lastUsed.set(new Date());
						loginSucceeded = true;
						
						// Persists the user only after all three fields are set, so a stored user
						// always carries the admin type, id and date from this response.
						prefsPOM.upsertUser(rememberedUser);
					
						
					} 
				
				}

			}
			
			if (!loginSucceeded) {
				Log.e(TAG, "doLogin: login failed: msg=" + loginMsg);
				
			}
			return loginSucceeded;
		}
		
		/**
		 * Builds a new client for each call, with 3000 ms to connect and 3000 ms to wait for data,
		 * so a stalled server surfaces as an IOException that doInBackground catches.
		 */
		private HttpResponse executeGet(URI uri) throws IOException {
			HttpGet get = new HttpGet(uri);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			
			return httpClient.execute(get);

		}
		
		/**
		 * When there are server messages, the result is held until the message dialog is
		 * dismissed, plus 500 ms; otherwise finishLogin runs at once. On the exception path
		 * loginMsg is empty, so only the network-error dialog appears.
		 */
		@Override
		protected void onPostExecute(final Boolean loginOK) {

			if (loginMsg.length() > 0) {
				Log.e(TAG, "onPostExecute: msg=" + loginMsg);
				DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(android.content.DialogInterface dialog) {
						// The 500 ms delay lets the dismissed dialog close before finishLogin may
						// start MainMenu and finish this activity.
						handler.postDelayed(
								new Runnable(){
									@Override
									public void run() {
										finishLogin(loginOK, rememberedUser);
									}
								}
						, 500
						);
						
					}
				};
				makeAndShowDialogWithListener(loginMsg, listener);
				
				
			} else {
				finishLogin(loginOK, rememberedUser);
			}
			
			
		}
	}
	
	/**
	 * Form views bound in hookUpUI; they are set only when onCreate runs setup, that is when
	 * MainMenu was not running.
	 */
	private TUEditText loginField;
	private TUEditText passwordField;
	private TUEditText aliasField;
	private CheckBox rememberMeBox;
	private Spinner regionSpinner;
	private ArrayAdapter<TeamLocation> regionSpinnerAdapter;
	private ProgressBar progress;
	/**
	 * Created in onCreate on the UI thread; LoginTask and doNetworkLogin post UI work through it.
	 */
	private Handler handler;

	/**
	 * Covers the form while a login is in progress; it is shown when login starts and hidden on a
	 * validation failure, on missing connectivity, when the task stops running and in onResume.
	 */
	private View overlay;
	
	
	/**
	 * Static, so it outlives this activity instance: login() stores the matching saved user here,
	 * copyFormToUser writes the form into it and onActivityResult records the terms answer on it.
	 * It starts null, and login() assigns it only when loadUserFromFormData finds a stored user.
	 */
	private static User userUsedToPrefillForm = null;
	
	
	/**
	 * Key of the counter in MainMenu's shared preferences that updateOpenCount increments on each
	 * successful login.
	 */
	public static final String PREF_OPEN_COUNT = "openCount";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When MainMenu is already running, no setup happens here; onResume then forwards to
		// MainMenu and finishes this activity.
		if (!MainMenu.isRunning()) {
			
			hookUpUI();
		
			initializeCrittercism();
			
			
			// Called for its effect with this activity's resources; the returned instance is not
			// kept.
			ResourcesWrapper.getInstance(getResources());
			
			BackwardsCompatibilityTool.init();
			
			
			handler = new Handler();
			
			
			// Runs before any lookup by loadUserFromFormData, which uses only the first stored
			// user that matches.
			UserFunctions.removeDuplicateUsers(PreferenceManager.getManager(this));
			
			
			// After one second, shows the store prompt; its Cancel action is an empty Runnable, so
			// cancelling only closes the dialog.
			new Handler().postDelayed( new Runnable(){

				@Override
				public void run() {
					displayGotoStoreConfirmDialog("Download it now on the Play Store", new Runnable(){

						@Override
						public void run() {
						}
						
					}); 
					
				}
				
			}, 1000 );

			
		}
		

	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Turns on logcat reporting and adds the version code to the version string, then initializes
	 * with the application context rather than this activity.
	 */
	private void initializeCrittercism() {
		if (!disableCrittercism) {
			CrittercismConfig config = new CrittercismConfig();
			config.setLogcatReportingEnabled(true);
			config.setVersionCodeToBeIncludedInVersionString(true);
			
			Crittercism.initialize(getApplicationContext(), CRITTERCISM_ID, config); 				
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		// SINGLE_TOP reuses MainMenu if it is already on top instead of stacking a new copy, and
		// finish removes this login screen.
		if (MainMenu.isRunning()) {

			Intent intent = new Intent(this, MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(intent);
			
			finish();
			
			
		} else {
			
			overlay.setVisibility(View.INVISIBLE);
		}
		
		
	}
	
	
	/**
	 * Sets the layout first because every view field below is looked up in it; setUpRegionSpinner
	 * depends on that layout too.
	 */
	private void hookUpUI() {
		
		setContentView(R.layout.login);
		
		loginField = (TUEditText)findViewById(R.id.username);
		passwordField = (TUEditText) findViewById(R.id.password);
		aliasField = (TUEditText) findViewById(R.id.team_alias);
		
		loginField.setOnKeyListener(this);
		passwordField.setOnKeyListener(this);
		aliasField.setOnKeyListener(this);
		
		rememberMeBox = (CheckBox) findViewById(R.id.remember_me);
		
		progress = (ProgressBar) findViewById(R.id.progress);
		overlay = findViewById(R.id.overlay);
		
		
		
		setUpRegionSpinner();
		
	}





	private void setUpRegionSpinner() {
		
		regionSpinner = (Spinner) findViewById(R.id.region_spinner);
		
		// Entries come from TeamLocation.locationsToShow(false); elsewhere the selected item is
		// compared by reference, and getPosition in setRegionOnForm finds items with equals.
		regionSpinnerAdapter = new ArrayAdapter<TeamLocation>(this,  R.layout.region_spinner, TeamLocation.locationsToShow(false));
		regionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.setAdapter(regionSpinnerAdapter);
		
	}
	
	
	/**
	 * Prefills the form from a stored user; the password is filled only when the user's Preference
	 * exists and has rememberPasswords set. A null user leaves the form unchanged.
	 */
	private void initializeForm(PreferenceManager pom, User user) {
		if (user != null) {
			Preference p = user.preferences.get(pom);
			
			loginField.setText(user.username.get());
			
			if (p != null && p.rememberPasswords.get()) {
				passwordField.setText(user.password.get());
			}
			
			aliasField.setText(user.team.get());
			rememberMeBox.setChecked(true);
			
			setRegionOnForm(user.teamLocation.get());
		}
	}
	
	private void setRegionOnForm(TeamLocation loc) {
		regionSpinner.setSelection(regionSpinnerAdapter.getPosition(loc));
	}
	
	
	
	// from OnKeyListener
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Handles key-down only. Back on any field hides the keyboard and consumes the event, so
		// it does not also close the activity. Enter is consumed only on the alias field; on the
		// other fields it returns false, so default handling continues.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				hideKeyboard(v);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					
				if (v == aliasField) {
					
					hideKeyboard(v);
					return true;
					
					
				
				} else {
					return false;
				}
				
			}
		}

		return false;
	}
	
	/**
	 * Uses the token of the given field's window; flag 0 hides the keyboard even when it was
	 * opened explicitly.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager inputMethod =
    		    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethod.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}
	



	
	
	
	/**
	 * Click handler for the login button: it shows the store prompt with an empty Cancel action
	 * and checks no credentials.
	 */
	public void login(View v) {
		displayGotoStoreConfirmDialog("ElraFen no longer supports this version of OnDeck. Download the new version today!", new Runnable(){

			@Override
			public void run() {
			}
			
		}); 
	}
	
	
	/**
	 * Validates the form, then logs in locally when a stored user matches all four fields and has
	 * agreed to terms. Otherwise it falls through to a network login, going first to TermsActivity
	 * when terms are not agreed.
	 */
	private void login() {
		
		PreferenceManager prefsPOM = PreferenceManager.getManager(this);
		overlay.setVisibility(View.VISIBLE);
		
		// make sure every field has been filled in
		if (!allFieldsAreFilled()) {
			
			makeAndShowDialogWithListener(getString(R.string.invalid_login), null); 
			
			overlay.setVisibility(View.GONE);
			
		} else {
			
			// The selected region chooses the server profile, which must be installed before any
			// LoginTask reads the factory.
			TeamLocation loc = (TeamLocation) regionSpinner.getSelectedItem();
	
			configureConnectionProfile(loc);
			
			User persistedUser = loadUserFromFormData(prefsPOM);
			// checkFormCredentialsAgainst also requires agreedToTerms, so a stored user who never
			// accepted the terms always takes the network path.
			if (persistedUser != null && checkFormCredentialsAgainst(persistedUser)) {
				
				// quick login if possible
				persistedUser.lastUsed.set(new Date());
				// remembered follows the checkbox on every quick login, so unchecking it is saved
				// without a network round trip.
				persistedUser.remembered.set(rememberMeBox.isChecked());
				prefsPOM.save(persistedUser);
				
				loginSucceeded(persistedUser);
				
			} else {
				
				// Without a stored match, the form is copied into whatever user the static field
				// already holds.
				if (persistedUser != null) {
					userUsedToPrefillForm = persistedUser;
				}
				
				copyFormToUser(userUsedToPrefillForm);
				
				// When terms are not agreed, no network login starts here; onActivityResult only
				// records the answer, so the user has to press login again.
				if (!userUsedToPrefillForm.agreedToTerms.get()) {
					Intent intent = new Intent(this, TermsActivity.class);
					startActivityForResult(intent, TERMS_ACTIVITY);
				} else {
				
					doNetworkLogin(userUsedToPrefillForm);
				}
			}
				
		}
	}
	
	/**
	 * Overwrites all five form-backed fields on the given user without saving it; in the network
	 * path the save happens in doLogin's upsert.
	 */
	private void copyFormToUser(User user) {
		user.username.set(loginField.getText().toString());
		user.password.set(passwordField.getText().toString());
		user.team.set(aliasField.getText().toString());
		user.remembered.set(rememberMeBox.isChecked());
		user.teamLocation.set( (TeamLocation) regionSpinner.getSelectedItem());
	}
	
	/**
	 * Same comparison as checkFormCredentialsAgainst without the password and terms checks; the
	 * region is compared by reference.
	 */
	private boolean doesFormContentRepresentSameAccount(User user) {
		
		boolean result = true;
		
		boolean userNameOK = user.username.get().equals(loginField.getText().toString());
		boolean aliasOK  = user.team.get().equals(aliasField.getText().toString());
		boolean regionOK = (user.teamLocation.get() == (TeamLocation)regionSpinner.getSelectedItem());
		
		if ( !(userNameOK && aliasOK && regionOK) ) {
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Matches team alias, username and region exactly; when several stored users match, the first
	 * in the returned list is used.
	 */
	private User loadUserFromFormData(PreferenceManager prefsPOM) {
		ArrayList<User> users = prefsPOM.getAll(DB.prefs_user, new MatchCriteria[]{
			DB.prefs_user.team.equalCriteria(aliasField.getText().toString()),
			DB.prefs_user.username.equalCriteria(loginField.getText().toString()),
			DB.prefs_user.teamLocation.equalCriteria((TeamLocation) regionSpinner.getSelectedItem())
		}, null);
		return users.isEmpty() ? null : users.get(0);
		
	}
	
	/**
	 * Returns false for a null user or one who has not agreed to terms; otherwise all four fields
	 * must match exactly. Example: stored password "abc" against typed "abc " fails, because
	 * strings are compared without trimming.
	 */
	private boolean checkFormCredentialsAgainst(User user) {
		
		boolean result = true;
		
		if ( user == null || !user.agreedToTerms.get()) {
			result = false;
		} else {
		
			boolean userNameOK = user.username.get().equals(loginField.getText().toString());
			boolean passwordOK = user.password.get().equals(passwordField.getText().toString());
			boolean aliasOK  = user.team.get().equals(aliasField.getText().toString());
			boolean regionOK = (user.teamLocation.get() == (TeamLocation)regionSpinner.getSelectedItem());
			
			if ( !(userNameOK && passwordOK && aliasOK && regionOK) ) {
				result = false;
			}
	
		}
		return result;
	}
	
	/**
	 * Builds an unsaved User with empty strings, remembered on, region TeamLocation.Invalid and
	 * terms not agreed.
	 */
	private User makeNewUserFromDefaults() {
		User user = new User();
		user.username.set("");
		user.password.set("");
		user.team.set("");
		user.remembered.set(true);
		user.teamLocation.set(TeamLocation.Invalid);
		user.agreedToTerms.set(false);
		return user;
	
	}
	

	/**
	 * Replaces the shared profile factory with one that always returns this single profile, so
	 * every later make() uses this region until it is set again.
	 */
	private void configureConnectionProfile(final TeamLocation loc) {
		ConnectionProfile profile = new ConnectionProfile(loc);
	    ConnectionProfile.profileFactory.set(Function0.<ConnectionProfile>functionReturningValue(profile));
	
	}
	
	
	/**
	 * All three text fields must be non-empty and the region must not be TeamLocation.Invalid; any
	 * exception, such as an unbound view, counts as not filled.
	 */
	private boolean allFieldsAreFilled() {
		try {
			boolean result = true;
			boolean userNameOK = loginField.getText().toString().length() > 0;
			boolean passwordOK = passwordField.getText().toString().length() > 0;
			boolean aliasOK  = aliasField.getText().toString().length() > 0;
			boolean regionOK = regionSpinner.getSelectedItem() != TeamLocation.Invalid;
			
			if ( (userNameOK && passwordOK && aliasOK && regionOK) ) {
				;
			} else {
				result = false;
			}
	
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Starts LoginTask only when Dependencies.hasConnectivity reports a connection; otherwise it
	 * shows the no-connectivity dialog and hides the overlay.
	 */
	public void doNetworkLogin(final User user) {
		

		if ( Dependencies.hasConnectivity.make(this).booleanValue() ) {

			final LoginTask task = new LoginTask();
			task.execute(user);

			overlay.setVisibility(View.VISIBLE);

			// Polls every 200 ms, adding 15 to the progress bar on each tick, until the task
			// leaves RUNNING, then hides the overlay. Example: a login taking 1 s gives about five
			// ticks, so progress rises by about 75.
			handler.postDelayed(
				new Runnable(){

					@Override
					public void run() {


						progress.incrementProgressBy(15);
						// AsyncTask reports FINISHED only after onPostExecute has run, so the
						// overlay is hidden after finishLogin has been called.
						if (task.getStatus() == AsyncTask.Status.RUNNING) {
							handler.postDelayed(this, 200);
						} else {
							overlay.setVisibility(View.INVISIBLE);
						}

					}

				}, 200

			);

		} else {

			makeAndShowDialogWithListener( getString(R.string.login_no_connectivity), null );

			overlay.setVisibility(View.INVISIBLE);


		}

	}
	
	

	/**
	 * Points the global entity-manager factory at the user's team before MainMenu starts, then
	 * records the login and hands over to MainMenu.
	 */
	private void loginSucceeded(User user) {
		POMFactory.setFactory(new EntityManagerFactory(getApplicationContext(), user.team.get()));
		configureCrittercismUser(user);
		updateOpenCount();
		startMainMenu(user);
	}
	
	/**
	 * Tags crash reports with the username and with userid and team metadata; the catch guards the
	 * checked JSONException from put.
	 */
	private void configureCrittercismUser(User user) {
		if (!disableCrittercism) {
			Crittercism.setUsername(user.username.get());
			try {
				JSONObject metadata = new JSONObject();
				metadata.put("Userid", user.userID.get());
				metadata.put("Team", user.team.get());
				Crittercism.setMetadata(metadata);
			} catch (JSONException e) {
				Log.e(TAG, "Really unexpected error!", e);
			}
		}

	}
	
	/**
	 * A missing key reads as 0, so the first successful login stores 1; commit writes
	 * synchronously before MainMenu starts.
	 */
	private void updateOpenCount() {
		SharedPreferences prefs = MainMenu.getAndroidPreferences(this);
		int count = prefs.getInt(PREF_OPEN_COUNT, 0);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_OPEN_COUNT, count + 1);
		editor.commit();
	}
	
	
	private void loginFailed() {
	}
	
	
	public void about(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Chooses the parent help text when Dependencies.isParent reports true and the general login
	 * help otherwise.
	 */
	public void showHelp(View v) {
		AlertDialog d = new AlertDialog(this) {};
		d.setTitle(R.string.help);
		
		d.setMessage(
			Dependencies.isParent.make() ? 
			AndroidStringUtils.formattedHtml(getResources(), R.string.parent_login_help) :
			AndroidStringUtils.formattedHtml(getResources(), R.string.login_help)
		); 
		d.show();
	}
	

	
	/**
	 * Passes the stored user's id under the "user" extra and finishes this activity, so Back from
	 * MainMenu does not return to the form.
	 */
	private void startMainMenu(User user) {
		
		
		Intent i = new Intent(LoginActivity.this, MainMenu.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("user", user.id.get());
		startActivity(i);
		
		finish();
		
	}
	
	/**
	 * A null Boolean counts as failure, so only an explicit true proceeds to loginSucceeded.
	 */
	private void finishLogin(Boolean loginOK, User user) {
		if (loginOK != null && loginOK) {
			loginSucceeded(user);
		} else {
			loginFailed();
		}
	}
	
	
	/**
	 * Records the terms answer on the static userUsedToPrefillForm. TermsActivity always returns
	 * RESULT_OK with an "agreed" extra, and a missing extra counts as not agreed. Leaving
	 * TermsActivity with Back gives null data, which leaves the flag unchanged.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == TERMS_ACTIVITY) {
            if (data != null) {
            		userUsedToPrefillForm.agreedToTerms.set( data.getBooleanExtra("agreed", false) );
			}
		}
	}
	
	/**
	 * Collects the bracketed section inside every message element, adding a newline after each.
	 * DOTALL lets a section span lines, and the lazy quantifiers stop at the first closing tag.
	 * Example: message elements holding CDATA sections "Bad password" and "Retry" yield "Bad
	 * password\nRetry\n"; a body without them yields an empty string.
	 */
	public static final String extractMessageTags(String result) {


		String rv = "";


		Pattern p = Pattern.compile("<message>[.*]*?[^<]*?<!\\[(CDATA\\[)?(.*?)\\]\\]\\>.*?</message>",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


		Matcher m = p.matcher(result);

		while (m.find()) {
			rv += m.group(2).toString() + "\n";
		}

		return rv;

	}
	
	
	/**
	 * Shows a cancelable notice with a single OK button; a non-null listener runs on every
	 * dismissal, whether by OK or by Back.
	 */
	private void makeAndShowDialogWithListener(final String msg, DialogInterface.OnDismissListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(msg);
		b.setCancelable(true);
		b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		AlertDialog d = b.create();
		if (listener != null) {
			d.setOnDismissListener(listener);
		}
		d.setTitle(getResources().getString(R.string.notice));
		d.setMessage(msg);
		d.show();
	}




	/**
	 * The positive button opens the store listing; only the negative button runs job, and
	 * dismissing with Back runs neither.
	 */
	private void displayGotoStoreConfirmDialog(String content, final Runnable job) {



		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("New OnDeck Available!")
		.setMessage(content)
		.setPositiveButton("Go to Play Store", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppInstall(LoginActivity.this);	
			}

		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				job.run();
			}
		})
		.show();
	}




	/**
	 * Looks for the Play Store app among the activities that can handle the market intent and pins
	 * the intent to it; if none is found, it opens the web listing in a browser instead.
	 */
	private void openAppInstall(Context context) {

		boolean marketFound = false;

		//find all applications able to handle our rateIntent
		final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("intent://details?id=com.elrafen.ondeck#Intent;scheme=market;action=android.intent.action.VIEW;package=com.android.vending;end"));
		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
		// The loop stops at the first handler from the Play Store package, so at most one activity
		// is started.
		for (ResolveInfo otherApp: otherApps) {
			//look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) { 

				final ActivityInfo otherAppActivity = otherApp.activityInfo;
				final ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// open in a new task, resetting it if needed
				rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				rateIntent.setComponent(componentName);
				context.startActivity(rateIntent);
				marketFound = true;
				break;
			}
		}

		// if GP not present on device, open web browser
		if (!marketFound) {
			final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elrafen.ondeck"));
			context.startActivity(webIntent);
		}



	}
	
}
