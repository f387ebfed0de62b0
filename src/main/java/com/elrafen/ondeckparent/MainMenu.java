/*
 * MainMenu is the one host activity for the tabbed UI. onCreate checks that the databases exist,
 * inflates the main layout, loads the user named by the launch intent's "user" extra and that
 * user's preferences, and starts analytics. It then builds the tab set for the parent or coach
 * build and picks the first tab: the saved default screen, or the Sync tab when the app has never
 * synced, a full refresh is pending, or the last sync is over a week old. The static mainMenu
 * reference lets static helpers such as doOnUIThread, getTopActivity, the network checks and the
 * keyboard calls reach the live instance, so they expect onCreate to have run. Push intents stored
 * by setPushIntent are handled from onCreate or onNewIntent, and the class also handles photo
 * capture and picking and a prompt to rate the app.
 */
package com.elrafen.ondeckparent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.constants.MediaType;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.meetentry.TouchpadMeetManagerActivity;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.util.IOUtil;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.MainLayout;
import com.elrafen.ondeck.widget.TabActivity;
import com.elrafen.ondeck.widget.TabHost;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.ondeckparent.tabs.TabDescriptor;
import com.elrafen.ondeckparent.tabs.TabTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainMenu extends TabActivity implements TabHost.OnTabChangeListener {
	private static final String TAG = "MainMenu";
	/**
	 * Reassigned on every hideKeyboard or showKeyboard call from the current tab activity's system
	 * service, so no earlier value is relied on.
	 */
	private static InputMethodManager inputMethod;
	/**
	 * Cached display density; 0 means it has not been read yet, and DPToPixels fills it in once a
	 * MainMenu exists.
	 */
	private static float dp = 0;

	TabHost tabHost;
	/**
	 * The tab activity now on screen. onTabChanged replaces it, and the nav buttons, push
	 * handling, syncing and startGroupedActivity all send their work to it.
	 */
	private OnDeckTabActivity currentActivity;
	PreferenceManager prefsPOM = null;
	User activeUser = null;
	/**
	 * Static so getActivePreference can read it without an instance; it is set in doPostLoginSetup
	 * and pushProcess reads its lastDownload time.
	 */
	private static Preference activePreference = null;

	/**
	 * Created on the UI thread in doOneTimeInitialization; until then doOnUIThread drops posted
	 * work after logging.
	 */
	private Handler uiThreadHandler;
	/**
	 * Together with tmpPictureFile this holds the single pending picture request from takePicture
	 * or pickPicture until onActivityResult resets both; a second request before the result
	 * overwrites the first.
	 */
	private ActivityResultSink<File> pictureListener;
	private File tmpPictureFile;
	private LayoutInflater inflater;
	/**
	 * Set at the start of onCreate; most static helpers dereference it without checking for null.
	 */
	private static MainMenu mainMenu;
	private MainLayout mainLayout;
	
	private static Tracker tracker;
	/**
	 * Copied from the root team's forceFullRefresh flag; when true, startup goes to the initial
	 * sync instead of the default screen.
	 */
	private boolean isForceRefresh;
	/**
	 * 3*60 = 180, passed to setLocalDispatchPeriod when analytics starts.
	 */
	protected static final int GA_DISPATCH_PERIOD = 3*60;
	private static final String GA_TRACKING_ID = "UA-00000000-1";

	/**
	 * Static so it can be set before an instance exists. Declining either push dialog clears it,
	 * and so does finishing the positive branch of pushSwitchScreen.
	 */
	private static Intent pushIntent = null;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int PICK_PICTURE = 2;
	private static final int TAKE_PICTURE = 1;

	boolean closed = true;

	/**
	 * Fixed once at class load, so each key carries the build's prefix; in the parent build
	 * PREF_HAS_SEEN becomes "parenthasSeen".
	 */
	private static final String PREF_PREFIX = Dependencies.isParent.make() ? "parent" : "coach";
	private static final String PREF_HAS_SEEN   = PREF_PREFIX + "hasSeen";
	private static final String PREF_HAS_RATED  = PREF_PREFIX + "hasRated";
	private static final String PREF_LAST_DATE_ASKED = PREF_PREFIX + "lastDateAsked";
	
	/**
	 * Bit flags OR-ed together by connectedNetworkFlags; with both Wi-Fi and mobile connected the
	 * result is 3.
	 */
	private static final int MOBILE  = 2;
	private static final int WIFI    = 1;
	
	// one week, in minutes
	private static final long ONE_WEEK = 60 * 24 * 7;

	/**
	 * showOnDeckInMarket picks one of these two store links from Dependencies.isParent.
	 */
	private static final String PARENT_MARKET_URI = "market://details?id=com.elrafen.ondeckparent";
	private static final String COACH_MARKET_URI = "market://details?id=com.elrafen.ondeck";
	
	private static final boolean BetaExpired = true;
	
	public static final Logger log = Logger.getLogger(TAG);
	/**
	 * Static, so doOneTimeInitialization clears it to keep entries from an earlier instance out.
	 */
	private static final HashMap<String, OnDeckTabActivity> tabActivities = new HashMap<String, OnDeckTabActivity>();

	/**
	 * Runs r on the UI thread through the live instance's handler. It needs onCreate to have set
	 * mainMenu, and if the handler does not exist yet, r is logged and never run.
	 */
	public static void doOnUIThread(Runnable r) {
		MainMenu m = getMainMenu();
		if (m.uiThreadHandler == null)
			Log.i(TAG, "doOnUIThread: uiThreadHandler is null!");
		else
			m.uiThreadHandler.post(r);
	}

	/**
	 * Scales by the cached density and truncates to int: at density 1.5, 110 dp gives 165 px. With
	 * no MainMenu yet, the input comes back unchanged.
	 */
	public static int DPToPixels(int deviceIndependentPixels) {
		int pixels = deviceIndependentPixels; // Safety fallback  		

	    if (MainMenu.getMainMenu() != null) {
	    	if (dp == 0f) {
		    	dp = MainMenu.getMainMenu().getResources().getDisplayMetrics().density;
		    }

		    pixels = (int)(deviceIndependentPixels * dp);	    	
	    }
                  
	    return pixels;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		
		// Clearing the static tracker turns trackEvent and trackPageView into no-ops and makes
		// isRunning report false.
		if (tracker != null) {
			GoogleAnalytics.getInstance(this).closeTracker("");
			tracker = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.info("onCreate");
		// The resources wrapper is set up before anything else reads resources.
		ResourcesWrapper.getInstance(getResources());
		logIntent(this.getIntent());

		log.fine("mainMenu=" + this);
		// Assigned before any setup so static helpers called during setup find this instance.
		mainMenu = this;
		if (POMFactory.getFactory() == null) {
			log.severe("Unable to create databases!");
			finish();
		} else {
			// Post-login setup runs only if layout, handler, inflater and preference manager all
			// initialized; otherwise the activity is already finishing.
			if (doOneTimeInitialization()) {
				doPostLoginSetup();
				// register for push messages after a short delay
				uiThreadHandler.postDelayed(new Runnable() {
					public void run() {
						GCMIntentService.register(MainMenu.this);
					}}, 10000);
	
				// A push intent stored before launch is handled only after setup, because
				// pushProcess reads the active preference's lastDownload.
				if (pushIntent != null) {
					pushProcess();
				}
			}
		}
	}

	/**
	 * Checks every dependency before deciding, so each failure is logged instead of stopping at
	 * the first. It finishes the activity if any check failed, and registers the tab change
	 * listener only when all passed. The handler is created before setContentView so later setup
	 * can post to it.
	 */
	private boolean doOneTimeInitialization() {
		boolean ok= true;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			log.severe("Unable to access inflater service!");
			ok= false;
		}
		prefsPOM = PreferenceManager.getManager(this);
		if (prefsPOM == null) {
			log.severe("Could not initialize preference manager!");
			ok= false;
		}

		uiThreadHandler = new Handler();
		tabActivities.clear();
		setContentView(R.layout.main);
		mainLayout = (MainLayout)findViewById(R.id.main_layout);
		if (mainLayout == null) {
			log.severe("Unable to load main layout!");
			ok= false;
		}
		tabHost = getTabHost();
		if (tabHost == null) {
			log.severe("Tab host would not initialize!");
			ok= false;
		}
		if (!ok) {
			finish();
		} else {
			tabHost.setOnTabChangedListener(this);
		}

		return ok;
	}

	/**
	 * Static entry point for storing a push intent; onCreate or onNewIntent acts on it.
	 */
	public static void setPushIntent(Intent pi) {
		pushIntent = pi;
	}

	/**
	 * The new intent is only logged; the action taken depends on the static pushIntent.
	 */
	@Override
	public void onNewIntent(Intent i) {
		log.fine("onNewIntent");
		logIntent(i);
		log.fine("pushIntent");
		logIntent(pushIntent);
		if (pushIntent != null) {
			pushProcess();
		}
	}

	private void logIntent(Intent i) {
		if (i == null) {
			log.info("null intent");
		} else {
			log.info("Intent: " + i.toString());
			log.info("Intent.Action: " + i.getAction());
			if (i.getExtras() != null) {
				for (String key : i.getExtras().keySet()) {
					log.info("Intent Extra: " + key + ", " + i.getExtras().get(key) );
				}
			}	
		}
	}

	/**
	 * Compares the last download time with the message's "updateTime" extra, both in milliseconds.
	 * If the sync is newer, for example 1000 against 900, it goes straight to the screen prompt.
	 * On an equal or older time it asks the user to sync first, because the test is strict. A
	 * missing or non-numeric "updateTime" makes Long.parseLong throw NumberFormatException.
	 */
	private void pushProcess() {
		log.info("pushProcess");
		if (pushIntent == null) {
			log.fine("pushIntent == null");
		} else {
			long syncTime = getActivePreference().lastDownload.get().getTime();
			long msgTime = Long.parseLong(pushIntent.getStringExtra("updateTime"));

			if ( syncTime > msgTime ) {
				pushSwitchScreen();
			} else {
				AlertDialog.Builder bldr = new AlertDialog.Builder(this);

				bldr.setMessage(R.string.sync_to_get_data);
				bldr.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						pushIntent = null;						
					}} );
				bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						log.info("pushProcess.triggerSync");
						// The observer is added before the sync starts so the "SCC" completion
						// notice cannot arrive before anyone is listening.
						NotificationCenter.getDefaultCenter().addObserver( "SCC", new PushSyncListener() ); 
						POM pom = POMFactory.getFactory().getPOM();
						SyncTask.triggerSync(pom, currentActivity, true );
					}} );
				
				AlertDialog newFragment = bldr.create();
				newFragment.show();
			}
		}
	}
	
	/**
	 * Waits for the sync started by pushProcess, then offers the screen switch on the UI thread.
	 * It unregisters itself there, so each one answers a single completion.
	 */
	private class PushSyncListener implements NotificationObserver  {
		
		@Override
		public void notifiy(String channel, Object messsage) {
			log.info("PushSyncListener: Intent Triggered Sync Completed");
			doOnUIThread( new Runnable() {
					public void run() {
						pushSwitchScreen();
						NotificationCenter.getDefaultCenter().removeObserver( "SCC", PushSyncListener.this );
					}
			});
		}
	}

	/**
	 * The positive handler reads "code" and "mid" again from pushIntent rather than from the outer
	 * code value, because the intent may have been cleared while the dialog was open. After the
	 * meet lookup, pushIntent is cleared whether or not the meet was found.
	 */
	private void pushSwitchScreen() {	
		if (pushIntent != null) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			// Only the seeded and results codes set a message; any other code still shows the
			// dialog, but with no message text.
			int code = Integer.parseInt( pushIntent.getStringExtra("code") );
			
			switch( code ) {
				case GCMIntentService.MSGTYPE_SEEDED: 
					bldr.setMessage(R.string.jump_to_seeded_screen);
					break;
				case GCMIntentService.MSGTYPE_RESULTS: 
					bldr.setMessage(R.string.jump_to_results_screen);
					break;
				default:
			}
									
			bldr.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					log.info("pushSwitchScreen: Don't change screens");
					pushIntent = null;						
				}} );
			
			bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (pushIntent == null) {
						Log.d(TAG, "GCM Intent already cleared?");
					} else {
						int code = Integer.parseInt( pushIntent.getStringExtra("code") );						
						int meetID = Integer.parseInt( pushIntent.getStringExtra("mid") );
						
					
						log.info("pushSwitchScreen: Switch to relevant screen, code=" + code + ", meetID=" + meetID);
						POM pom = POMFactory.getFactory().getPOM();
						TouchpadMeet m = new TouchpadMeet();
						// findAny fills m from the row whose remote DBID equals the message's meet
						// id and reports whether one was found.
						boolean success = pom.findAny(m, ManagedRemoteObject.DBID, meetID );
											
						if (success) {
							switch( code ) {
								case GCMIntentService.MSGTYPE_SEEDED: 
								case GCMIntentService.MSGTYPE_RESULTS: {
									// Seeded and results messages both open the Upcoming Meets tab
									// and then push a meet manager for this meet;
									// startGroupedActivity runs the push 50 ms later on whatever
									// tab activity is current then.
									tabHost.setCurrentTabByTag( TabDescriptor.UpcomingMeets.getTabTag()); 
									NestedActivity target = new TouchpadMeetManagerActivity(pom, currentActivity, getRootViewGroup(), m );
									startGroupedActivity(target);
									break;
								}
								default:
									log.severe("pushSwitchScreen: Invalid notification code: " + code);
							}						
						} else {
							
							log.severe("pushSwitchScreen: Meet doesn't exist: " + meetID + ", for code=" + code);
						}
						
						pushIntent = null;						
					}
				}} );
			
			AlertDialog newFragment = bldr.create();
			newFragment.show();
		}
	}
	
	// Setup functions
	private void doPostLoginSetup() {

		setupDefaultImageSizes();
		prefsPOM = PreferenceManager.getManager(this);
		if (prefsPOM != null) {
			activeUser = initializeActiveUser();
			if (activeUser != null) {
				activePreference = initializeActivePreference(prefsPOM, activeUser);
				if (activePreference != null) {
					PreferenceManager.initializeDatabase(activeUser, this);
					startGoogleAnalytics();
					initializeNavButtons();
					if (isExpiredBeta() && hasNetworkConnectivity()) {
						processExpiredBeta();
					} else {
						// menuMade keeps tabs from being added twice if this setup runs again on
						// the same instance.
						if (!menuMade)
							buildMenu();

						POM pom = POMFactory.getFactory()
								.getPOM();

						showUpgradeMessage(pom);

						Team team = Team.getRootTeam(pom);
						// A pending full refresh is handled as if the app had never synced and
						// goes to the initial sync.
						isForceRefresh = team.forceFullRefresh.get();

						if (SyncActivity.hasEverSynced(pom)
								&& !isForceRefresh) {
							String dfltScreen = activePreference.defaultScreen.get();
							Log.d(TAG, "Default Screen: " + dfltScreen);

							// force a full sync when the last sync is over a week old
							if( SyncTask.minutesSinceLastSync() > ONE_WEEK )
							{
								showMessage(R.string.old_database, getString(R.string.forcing_full_sync) );

								team.forceFullRefresh.set(true);
								pom.save(team);
								
								dfltScreen = TabDescriptor.Sync.getTabTag();
							}
							
							Log.d(TAG, "Team: id="
									+ team.id.get()
									+ ", dbid="
									+ team.dbid.get()
									+ ", alias="
									+ team.alias.get());

							// A default screen that is unset or empty falls back to the lap time
							// calculator tab.
							if (dfltScreen == null
									|| dfltScreen.length() == 0) {
								dfltScreen = TabDescriptor.LapTimeCalculator
										.getTabTag();
							}
							tabHost.setCurrentTabByTag(dfltScreen);
							// The rating prompt appears only on this normal path, never on a first
							// sync.
							promptForRating();
						} else {
							doInitialSync();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The whole display size is the default image size, and member photos use a 110 dp square, 220
	 * x 220 px at density 2. Point(Point) makes a copy, so the size already registered is not
	 * changed.
	 */
	private void setupDefaultImageSizes() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();

		Point size = new Point();
		size.x = d.getWidth();
		size.y = d.getHeight();
		MediaFileUtil.setDefaultImageSize(size);
		
		size = new Point(size);
		size.x = DPToPixels(110);
		size.y = size.x;
		MediaFileUtil.setDefaultMediaImageSize(MediaType.MEMBERPHOTO, size);
	}
	
	private void startGoogleAnalytics() {
		// The tracker is fetched on the UI thread; the background task only configures it, and it
		// skips that work if no tracker came back.
		tracker = GoogleAnalytics.getInstance(this).getTracker(GA_TRACKING_ID);
		
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer,Integer,Integer>() {
			protected Integer doInBackground(Integer... params) {
				if (tracker == null)
					return 1;
				
				GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
				GoogleAnalytics.getInstance(MainMenu.this).setDryRun(false);
				// Custom dimension 1 gets the user's team and dimension 2 the username, so
				// activeUser must be set before this runs.
				tracker.set(Fields.customDimension(1), activeUser.team.get() );
				tracker.set(Fields.customDimension(2), activeUser.username.get() );
				
				tracker.set("&sf", "100" );
				
				return 1;
			}
		};
		task.execute();		
	}

	/**
	 * Only the Sync tab is added. The user is offered an uninstall of the beta if the full app is
	 * installed, or a store visit otherwise.
	 */
	private void processExpiredBeta() {
		addTab(tabHost, 0, TabDescriptor.Sync);
		if (isOnDeckInstalled()) {
			uninstallBeta();
		} else {
			installUpgrade();
		}
	}

	/**
	 * Set once buildMenu adds a tab; isRunning also checks it.
	 */
	private boolean menuMade = false;

	/**
	 * Adds the valid tabs in TabDescriptor order with indexes from 0 and returns how many were
	 * added. If none are valid, menuMade stays false.
	 */
	private int buildMenu() {

		// Add tabs to the TabHost to have them show up
		int i = 0;
		for (TabDescriptor d : getValidTabs()) {
			addTab(tabHost, i++, d);
			menuMade = true;
		}
		return i;

	}

	/**
	 * In the parent build, CoachOnly and SuperUserOnly tabs are dropped. In the coach build,
	 * ParentOnly tabs are dropped, and so are SuperUserOnly tabs when the user cannot edit
	 * members. Everything else is kept in TabDescriptor.values() order, and activeUser must be
	 * non-null.
	 */
	public List<TabDescriptor> getValidTabs() {
		List<TabDescriptor> tabs = new ArrayList<TabDescriptor>();

		for (TabDescriptor d : TabDescriptor.values()) {
			if (!Dependencies.isParent.make() ||
					d.getTarget() != TabTarget.CoachOnly && d.getTarget() != TabTarget.SuperUserOnly) {
				if (!Dependencies.isParent.make() && d.getTarget() == TabTarget.ParentOnly) {	
					continue;				
				}
				if (!activeUser.canEditMembers( ) && d.getTarget() == TabTarget.SuperUserOnly) {	
					continue;				
				}
				
				tabs.add(d);
			}
		}
		return tabs;
	}
	
	/**
	 * When the user has no preferences, defaults are made, saved and attached to the user. This
	 * launch still finishes and returns null, so only a later launch can use them.
	 */
	private Preference initializeActivePreference(PreferenceManager pmgr,
			User user) {
		Preference p = user.preferences.get(pmgr);
		if (p == null) {
			user.preferences.set(pmgr.makeDefaultPreferences(user));
			if (!pmgr.save(user))
				log.severe("Unable to save preferences on user!");
			finish();
			p = null;
		}
		return p;
	}

	/**
	 * The user id comes from the launch intent's "user" long extra, where -1 means it is missing.
	 * A missing id or an unknown user finishes the activity and returns null.
	 */
	private User initializeActiveUser() {
		User user = new User();
		long id = getIntent().getLongExtra("user", -1);
		if (id == -1 || !prefsPOM.findAny(user, ManagedObject.ID, id)) {
			log.severe("Failed to load user from preferences database");
			finish();
			user = null;
		}
		return user;
	}

	/**
	 * A dialog appears only for a new version whose message is due. If
	 * shouldGetMessageAndExpireStale throws IOException, msg stays null and showMessage shows
	 * nothing.
	 */
	private void showUpgradeMessage(POM pom) {
		UpgradeManager um = new UpgradeManager(pom, getCurrentActivity());
		if (um.isNewVersion()) {
			String msg = null;
			try {
				if (um.shouldGetMessageAndExpireStale()) {
					msg = getString(R.string.current_version_message);
				}
			} catch (IOException e) {
				Log.e(TAG, "upgrade msg failure?", e);
			}
			showMessage(R.string.upgrade_notes, msg);
		}
	}

	/**
	 * A null or empty message shows no dialog at all.
	 */
	private void showMessage(int title, String msg) {
		if (msg != null && msg.length() > 0) {
			AlertDialog d = new AlertDialog(this) {
			};
			d.setTitle(title);
			d.setMessage(msg);
			d.setButton(android.content.DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			d.show();
		}
	}

	/**
	 * Posted 500 ms later on the UI thread. If no tab has a top activity by then, nothing is
	 * asked.
	 */
	public void installUpgrade() {
		uiThreadHandler.postDelayed(new Runnable() {
			public void run() {
				NestedActivity a = getTopActivity();
				if (a != null) {
					a.askYesNo(getString(R.string.upgrade_from_beta),
							new OnDeckTabActivity.DialogListener<Boolean>() {
								public void onDataSelected(Boolean yes) {
									if (yes)
										showOnDeckInMarket();
								}

								public void onDataCancelled() {
								}
							});
				}
			}
		}, 500);

	}

	private void uninstallBeta() {
		// Same pattern as installUpgrade with a 1000 ms delay; a "yes" opens the system uninstall
		// screen for the beta package.
		uiThreadHandler.postDelayed(new Runnable() {
			public void run() {
				NestedActivity a = getTopActivity();
				if (a != null) {
					a.askYesNo(getResources().getString(R.string.uninstall_beta),
							new OnDeckTabActivity.DialogListener<Boolean>() {
								public void onDataSelected(Boolean yes) {
									if (yes) {
										Uri packageURI = Uri.parse("package:com.elrafen.ondeckbeta");
										Intent uninstallIntent = new Intent(
												Intent.ACTION_DELETE, packageURI);
										startActivity(uninstallIntent);
									}
								}

								public void onDataCancelled() {
								}
							});
				}
			}
		}, 1000);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * the only way this returns false.
	 */
	public boolean isOnDeckInstalled() {
		PackageManager pm = getPackageManager();
		boolean installed = false;

		try {
			pm.getPackageInfo("com.elrafen.ondeck",
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Opens the Sync tab and hides the navigation controls; showWithSlide brings them back.
	 */
	private void doInitialSync() {
		tabHost.setCurrentTabByTag(TabDescriptor.Sync.getTabTag());
		hide();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Lets the visible tab refresh when the activity returns to the foreground.
		if (currentActivity != null)
			currentActivity.onTabAppeared();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Counts one task per call under one subsystem name. Wi-Fi takes priority, so Wi-Fi plus
	 * mobile counts as "TaskWithWiFi", and mobile alone counts as "TaskWithData".
	 */
	public static void updateConnectivityStatistics(Context context) {
		int flags = connectedNetworkFlags();
		if (flags == 0)
			PreferenceManager.bumpStatisticForSubsystem(context,
					"TaskDisconnected");
		else if ((flags & WIFI) != 0)
			PreferenceManager.bumpStatisticForSubsystem(context,
					"TaskWithWiFi");
		else
			PreferenceManager.bumpStatisticForSubsystem(context,
					"TaskWithData");
	}

	public static MainMenu getMainMenu() {
		return mainMenu;
	}

	/**
	 * Looked up and given listeners in initializeNavButtons, and null before then.
	 */
	Button menuButton, backButton, extraNavButton;

	private void initializeNavButtons() {
		menuButton = (Button) findViewById(R.id.menu_button);
		backButton = (Button) findViewById(R.id.b_button);
		extraNavButton = (Button) findViewById(R.id.extra_nav_button);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleDrawer();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backButtonPressed(false);
			}
		});

		extraNavButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				extraNavPressed();
			}
		});
	}

	public void extraNavPressed() {
		OnDeckTabActivity a = (OnDeckTabActivity) getCurrentActivity();
		a.onExtraNavPressed();
	}

	/**
	 * The hwButton argument is not passed on; the tab activity always gets false. Without a
	 * current tab activity the result is false.
	 */
	public boolean backButtonPressed(boolean hwButton) {
		OnDeckTabActivity a = (OnDeckTabActivity) getCurrentActivity();
		return (a != null) ? a.doOnBackPressed(false) : false;
	}

	/**
	 * Each tab's content is an OnDeckTabActivity launched with its tag in the "tab" extra. The
	 * spec keeps the requiresConnection flag that beforeChangeToTab checks.
	 */
	private void addTab(TabHost tabHost, int i, TabDescriptor d) {
		TabHost.TabSpec spec = tabHost.newTabSpec(d.getTabTag(), d
				.requiresConnection());

		Intent intent = new Intent().setClass(this, OnDeckTabActivity.class);
		intent.putExtra("tab", d.getTabTag());
		spec.setContent(intent);

		ImageView icon = new ImageView(getBaseContext());
		icon.setImageDrawable(getResources().getDrawable(d.getIconDrawable()));

		spec.setIndicator(icon);
		tabHost.addTab(spec);
	}

	public void openDrawer() {
		mainLayout.openDrawer();
	}

	public void closeDrawer() {
		mainLayout.closeDrawer();
	}

	public void toggleDrawer() {
		mainLayout.toggleDrawer();
	}

	public static OnDeckTabActivity getCurrentOnDeckTabActivity() {
		return (getMainMenu() == null) ? null : getMainMenu().currentActivity;
	}

	/**
	 * The drawer always closes. The switch is refused when offline and the target tab needs a
	 * connection (with an error shown), when the target is the current tab, when the current tab
	 * has no top activity, or when it refuses to let the user leave. With no current activity yet,
	 * any tab is allowed.
	 */
	@Override
	public boolean beforeChangeToTab(String tabId) {		
		boolean result = true;
		closeDrawer();
		
		if (currentActivity != null) {
			NestedActivity a = currentActivity.getTopActivity();
			if (!MainMenu.hasNetworkConnectivity()
					&& tabHost.getTabSpecByTag(tabId).requiresConnection()) {
				informUserNetworkRequired();
				result = false;
			} else if (currentActivity.getTabTag().equals(tabId) || a == null
					|| !currentActivity.canUserNavigateToNewTab()) {
				result = false;
			}
		}
		
		return ( result );
	}

	private void informUserNetworkRequired() {
		getTopActivity().showError(getString(R.string.network_required));
	}

	@Override
	public void onTabChanged(String tabId) {
		assert (getCurrentActivity() instanceof OnDeckTabActivity);
		
		// The old tab hears it is leaving before currentActivity is replaced, so each tab receives
		// disappear and appear calls in matching order.
		if (currentActivity != null) {
			currentActivity.onTabDisappeared();
		}
		
		currentActivity = (OnDeckTabActivity) getCurrentActivity();
		if ( currentActivity != null ) {
			currentActivity.onTabAppeared();
		}
		
		POM pom = POMFactory.getFactory().getPOM();
		// Each tab change may start a sync if the last one was long enough ago.
		SyncTask.triggerSyncIfItHasBeenAWhile(pom, currentActivity);
	}

	/**
	 * Runs 50 ms later on the UI thread and starts a on whatever currentActivity is at that
	 * moment, not at call time.
	 */
	public void startGroupedActivity(final NestedActivity a) {
		assert (currentActivity != null);
		uiThreadHandler.postDelayed(new Runnable() {
			public void run() {
				currentActivity.start(a, true);
			}
		}, 50);
	}

	public void finishTop() {
		currentActivity.finishTop();
	}

	public static void showExtraNav(boolean tf) {
		if (getMainMenu() != null)
			getMainMenu().setExtraNavVisible(tf);
	}

	public void setExtraNavVisible(boolean tf) {
		mainLayout.setNavVisible(tf, getNavButtonTitle());
	}

	public boolean isExtraNavVisible() {
		return mainLayout.isNavVisible();
	}

	public boolean isBackButtonVisible() {
		return mainLayout.isBackVisible();
	}

	/**
	 * Falls back to "done" when no tab or top activity is present; getBackButtonTitle falls back
	 * to "back" the same way.
	 */
	private int getNavButtonTitle() {
		return (currentActivity != null
				&& currentActivity.getTopActivity() != null) ? currentActivity
				.getTopActivity().getNavButtonTitleResource() : R.string.done;
	}

	private int getBackButtonTitle() {
		return (currentActivity != null
				&& currentActivity.getTopActivity() != null) ? currentActivity
				.getTopActivity().getBackButtonTitleResource() : R.string.back;
	}

	public void setBackButtonVisible(boolean b) {
		mainLayout.setBackVisible(b, getBackButtonTitle());
	}

	/**
	 * Does nothing before the instance and its layout exist, so it can be called during startup.
	 */
	public static void showBackButton(boolean b) {
		if (getMainMenu() != null && getMainMenu().mainLayout != null)
			getMainMenu().setBackButtonVisible(b);
	}

	public static ViewGroup getCurrentActivityViewGroup() {
		return (getTopActivity() == null) ? null : (ViewGroup) getTopActivity()
				.getView();
	}

	public static ViewGroup getRootViewGroup() {
		return getMainMenu().getTabHost().getTabContentView();
	}

	public static NestedActivity getTopActivity() {
		return (getCurrentOnDeckTabActivity() == null) ? null
				: getCurrentOnDeckTabActivity().getTopActivity();
	}

	public static NestedActivity getParentActivity() {
		return (getCurrentOnDeckTabActivity() == null) ? null
				: getCurrentOnDeckTabActivity().getParentActivity();
	}

	/**
	 * Needs a current tab with a top activity, because it reads that activity's shared
	 * preferences.
	 */
	public static SharedPreferences getAndroidPreferences() {
		return getAndroidPreferences(getTopActivity().getActivity());
	}

	public static SharedPreferences getAndroidPreferences(Activity activity) {
		// Private app preferences under the build-specific name from Dependencies.
		return activity.getSharedPreferences(Dependencies.preferencesName.make(), Context.MODE_PRIVATE);
	}


	/**
	 * Needs a current tab activity and a top activity, because it uses the top view's window
	 * token.
	 */
	public static void hideKeyboard() {
		inputMethod = (InputMethodManager) getCurrentOnDeckTabActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		inputMethod.hideSoftInputFromWindow(getTopActivity().getView()
				.getWindowToken(), 0);
	}

	public static void showKeyboard(View v) {
		inputMethod = (InputMethodManager) getCurrentOnDeckTabActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethod.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * With a null parent, the root's layout_ attributes are not turned into LayoutParams, so the
	 * caller sets them when attaching the view.
	 */
	public final View inflate(int layoutID) {
		return inflater.inflate(layoutID, null);
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isWifiAvailable() {
		int flags = connectedNetworkFlags();
		return ( (flags & WIFI) != 0 );
	}

	public static boolean hasNetworkConnectivity() {
		return (connectedNetworkFlags() != 0);
	}

	/**
	 * Checks every network the ConnectivityManager reports, matching type names without regard to
	 * case. Only networks that are both available and connected set their bit, so with Wi-Fi
	 * connected and mobile only available the result is 1.
	 */
	private static int connectedNetworkFlags() {
		int flags = 0;
		ConnectivityManager cm = (ConnectivityManager) getMainMenu()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isAvailable() && ni.isConnected())
					flags = flags | WIFI;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isAvailable() && ni.isConnected())
					flags = flags | MOBILE;
		}
		return flags;
	}

	/**
	 * The camera writes the full image to photo.jpg in the media directory, and onActivityResult
	 * gives that file to the listener.
	 */
	public void takePicture(ActivityResultSink<File> listener) {
		tmpPictureFile = new File(getMediaStorageDirectory(), "photo.jpg");
		Uri tmpUri = Uri.fromFile(tmpPictureFile);
		pictureListener = listener;
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
		startActivityForResult(i, TAKE_PICTURE);
	}

	public File getMediaStorageDirectory() {
		File dir = null;

		// "mounted" is the value of Environment.MEDIA_MOUNTED; the directory is named after the
		// package and created when missing.
		if (Environment.getExternalStorageState().equals("mounted")) {
			dir = new File(Environment.getExternalStorageDirectory(),
					getPackageName());
			if (!dir.exists())
				dir.mkdirs();
			// Returns null when storage is not mounted or the directory cannot be written.
			if (!dir.canWrite())
				dir = null;
		}
		return dir;
	}

	public void pickPicture(ActivityResultSink<File> listener) {
		// Here the file is the copy target that onActivityResult fills from the picked image.
		tmpPictureFile = new File(getMediaStorageDirectory(), "photo.jpg");

		pictureListener = listener;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, this.getResources()
				.getString(R.string.choose_picture)), PICK_PICTURE);
	}

	/**
	 * Both request types end by giving tmpPictureFile to the listener; a pick first copies the
	 * chosen image there. Any result, including a cancel, resets the pending request, and an
	 * exception is logged with the reset skipped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == TAKE_PICTURE) {
					if (pictureListener != null)
						pictureListener.onActivityResultSourced(tmpPictureFile);
				} else if (requestCode == PICK_PICTURE) {
					String fname = getPathFromPictureChooser(data.getData());
					IOUtil.copy(new File(fname), tmpPictureFile, true);
					if (pictureListener != null)
						pictureListener.onActivityResultSourced(tmpPictureFile);
				}
			} else if (resultCode == RESULT_CANCELED) {
				log.log(Level.INFO, "User cancelled image capture");
			}
			tmpPictureFile = null;
			pictureListener = null;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unable to process incoming image", e);
		}
	}

	/**
	 * Asks the media store for the DATA path column of the picked image. If the cursor is null or
	 * empty, or the query throws, it falls back to the URI's own path.
	 */
	private String getPathFromPictureChooser(Uri uri) {

			try {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
	
					}
				}
			} catch (Exception e ) {
				log.severe("Unable to get picture path" + e.getMessage());
			}
			return uri.getPath();
	}

	public static boolean hasCamera() {
		return BackwardsCompatibilityTool.hasCamera(getMainMenu()
				.getPackageManager());
	}

	public static Preference getActivePreference() {
		return activePreference;
	}

	public static User getActiveUser() {
		return getMainMenu().activeUser;
	}

	public void showHelp(View v) {
		getCurrentOnDeckTabActivity().showHelp(v);

	}

	public static boolean isBeta() {
		// True only when this class lives in the beta package; isExpiredBeta returns the same
		// value.
		return (MainMenu.class.getName().startsWith("com.elrafen.ondeckbeta"));
	}

	public static boolean isExpiredBeta() {
		return isBeta() ;
	}

	/**
	 * Set when the user accepts the rating prompt, so opening the store also records that the app
	 * was rated.
	 */
	private boolean justClickedPromptToRate = false;
	
	/**
	 * After a rating prompt the has-rated flag is written before the store opens, which stops
	 * later rating prompts. Failing to start the store activity is only logged.
	 */
	public void showOnDeckInMarket() {
		try {
			if (justClickedPromptToRate)
				//Don't prompt to rate again
				setHasRatedTrue();
			
			Intent market = new Intent(Intent.ACTION_VIEW);
			market.setData(Uri.parse(Dependencies.isParent.make() ? PARENT_MARKET_URI : COACH_MARKET_URI));
			startActivity(market);
		} catch (Exception e) {
			log.log(Level.SEVERE, "unable to show market!", e);
		}
	}


	/**
	 * Reads the version name of the coach package whatever build is running, and returns "1.0.0"
	 * if that package is absent.
	 */
	public static String getVersion() {
		String s = "1.0.0";
		try {
			PackageInfo pi = getMainMenu().getPackageManager().getPackageInfo(
					"com.elrafen.ondeck", 0);
			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return s;
	}

	/**
	 * Builds text such as "Parent Version <versionName> Beta", where " Beta" is added when the
	 * package name contains "beta". On failure, whatever text was built so far is returned.
	 */
	public CharSequence getVersionString() {
		StringBuffer result = new StringBuffer();
		try {
			if (Dependencies.isParent.make())
				result.append("Parent ");
			result.append("Version ");

			PackageManager pm = this.getPackageManager();
			String packageName = this.getPackageName();
			int flags = 0;
			PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);

			result.append(packageInfo.versionName);

			if (packageName.contains("beta"))
				result.append(" Beta");
		} catch (Exception e) {
			// Silent Failure
		}

		return result.toString();
	}

	/**
	 * Only at FINEST level does it log obj, which must be non-null then, and every frame of the
	 * current stack.
	 */
	public static void logWithStackFrame(String string, Object obj) {
		if (MainMenu.log.isLoggable(Level.FINEST)) {
			MainMenu.log.finest(string + " : " + obj.toString());
			StackTraceElement[] frames = Thread.currentThread()
					.getStackTrace();
			for (int i = 0; frames != null && i < frames.length; i++)
				MainMenu.log.finest("   " + frames[i].toString());
		}

	}
	
	/**
	 * Sends from a background task so the caller's thread never waits on analytics. If the tracker
	 * is null when the task runs, nothing is sent; trackPageView works the same way.
	 */
	public static void trackEvent(final String category, final String action, final String label, final long value) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer,Integer,Integer>() {
			protected Integer doInBackground(Integer... params) {
				if (tracker != null)
					tracker.send( MapBuilder.createEvent(category, action, label, value ).build() );
				return null;
			}
		};
		
		task.execute();
	}
	
	
	public static void trackPageView(final String page) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer,Integer,Integer>() {
			protected Integer doInBackground(Integer... params) {
				if (tracker != null)
					tracker.send( MapBuilder.createAppView().set("&t", page ).build() );
				return null;
			}
		};
		
		task.execute();
	}

	/**
	 * Posted to the UI thread, so it can be called from any thread once a handler exists.
	 */
	public static void hide() {
		doOnUIThread(new Runnable() {
			public void run() {
				MainMenu m = getMainMenu();
				m.mainLayout.hideControls();
			}
		});
	}

	public static void showWithSlide() {
		doOnUIThread(new Runnable() {
			public void run() {
				MainMenu m = getMainMenu();
				m.mainLayout.showControls();
				m.mainLayout.openDrawer();
			}
		});
	}

	/**
	 * True only when the preference manager, active user, tracker and current tab are all set and
	 * the menu has been built.
	 */
	public static boolean isRunning() {
		boolean result = false;

		if (getMainMenu() != null) {
			boolean isPrefsPOMRunning = getMainMenu().prefsPOM != null;
			boolean isUserSet = getMainMenu().activeUser != null;

			boolean isCurrentActivitySet = getMainMenu().currentActivity != null;
			boolean isTrackerSet = MainMenu.tracker != null;
			
			result = isPrefsPOMRunning && isUserSet && isTrackerSet
					&& isCurrentActivitySet && getMainMenu().menuMade;
		}
		return result;
	}

	public static void quit() {
		// Ends the whole process at once, skipping the normal activity lifecycle.
		System.exit(0);
	}
	
	public static Team getActiveTeam( POM pom ) {
		// Takes the first team row; an empty list makes get(0) throw.
		return pom.getAll(DB.team).get(0);
	}


	/**
	 * "openCount" is read here but written elsewhere. The first prompt comes when the count is
	 * exactly 3 and the prompt has not been seen; after that it needs the two-week check below.
	 */
	private void promptForRating() {
		SharedPreferences prefs = getAndroidPreferences();

		int launchCount = prefs.getInt("openCount", 0);
		boolean hasSeen = prefs.getBoolean(PREF_HAS_SEEN, false);

		boolean shouldPrompt = ( ! hasSeen && launchCount == 3 ); 
		shouldPrompt = shouldPrompt || hasNotRatedAndHasNotSeenForTwoWeeks(prefs);

		if (shouldPrompt) {
			askToRate(prefs);
		}
	}
	
	private boolean hasNotRatedAndHasNotSeenForTwoWeeks(SharedPreferences prefs) {
		boolean needsPrompt = false;
		boolean hasRated = prefs.getBoolean(PREF_HAS_RATED, false);
		if (!hasRated) {
			// With no stored ask date, the default is now, so the gap is zero and nothing prompts
			// until askToRate has stored a date.
			long lastAskedDate = prefs.getLong(PREF_LAST_DATE_ASKED, new Date().getTime());
			long now = new Date().getTime();
			// two weeks, in milliseconds
			if (TimestampUtil.intervalLongerThan(lastAskedDate, now, 1209600000L))
				needsPrompt = true;
		}
		
		return needsPrompt;
	}
	
	private void askToRate(SharedPreferences prefs) {
		NestedActivity activity = getTopActivity();

		// Requires a top activity. The dialog does not block, so the writes below happen before
		// the user answers.
		activity.getActivity().askCustomQuestion(getString(R.string.prompt_for_rating),
							getString(R.string.now),
							getString(R.string.later),
							new OnDeckTabActivity.DialogListener<Boolean>() {

								@Override public void onDataSelected(Boolean data) {
									if (data) {
										justClickedPromptToRate = true;
										showOnDeckInMarket();
									}
								}

								@Override public void onDataCancelled() {
								}});
		
		// Seen and last-asked are stored whatever the answer, which starts a new two-week wait.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_HAS_SEEN,true);
		editor.putLong(PREF_LAST_DATE_ASKED, new Date().getTime());
		editor.commit();
	}
	
	private void setHasRatedTrue() {
		SharedPreferences prefs = getAndroidPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_HAS_RATED, true );
		editor.commit();
		
		// Reset so a later store visit not started from the prompt does not mark the app as rated.
		justClickedPromptToRate = false;
	}

}
