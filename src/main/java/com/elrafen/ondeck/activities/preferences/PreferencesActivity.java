/*
 * Shows the active user's settings in a nested screen and writes each change straight back through
 * the preference manager. populateView loads the active Preference, binds the toggle buttons, seek
 * bar and default-screen spinner, and then calls update() to copy stored values into the widgets.
 * Each toggle handler flips one boolean property, saves the whole Preference object and calls
 * update() again so that dependent views follow. The screen also starts child screens for time
 * standards, roster visibility, sharing and sync, and it holds the actions for a support email and
 * a code-gated database upload. The upload runs as a Task whose run step sends the file and whose
 * completion step reports the result.
 */
package com.elrafen.ondeck.activities.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.db.DBUploader;
import com.elrafen.db.POM;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.facebook.FacebookActivity;
import com.elrafen.ondeck.activities.multipicker.MultiPickerActivity;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.activities.timestandards.TimeStandardPickerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUColors;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.TUToggleButton;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PreferencesActivity displays the user's preferences and lets the user
 * change them.
 */
public class PreferencesActivity extends NestedActivity implements ActivityResultSink<List<?>>, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "PreferencesActivity";

	/**
	 * Database handle used to load and save rosters and the team, to find the database file to
	 * upload, and passed to the child screens.
	 */
	POM em;
	private ArrayList<Roster> allRosters;
	/**
	 * The active Preference object shared by every handler. It is changed in place, and prefsPOM
	 * persists it after each edit.
	 */
	private Preference prefs;
	private PreferenceManager prefsPOM;
	/**
	 * When true, onActivityCameToTop opens the time-standard filter dropdown at once. It is
	 * cleared after the user picks a new filter or the spinner reports nothing selected.
	 */
	private boolean shouldOpenTimeStandardsPop = false;

    TUToggleButton preference_in_water_button;
    TUToggleButton preference_empty_rosters_button;
    TUToggleButton preference_shake_start_button;
    TUToggleButton preference_vibrate_button;
    TUToggleButton preference_remember_pass_button;
    TUToggleButton preference_timestandard_showage;
    TUToggleButton preference_allow_relay_lead_leg_button;
    LinearLayout shakeGroup;
    SeekBar shake_sensitivity_bar;
    TUTextView shake_sensitivity;

    private TimeStandardFiltering selectedFilter;
    Spinner spinner;
    ArrayAdapter<CharSequence> spinnerAdapter;
    
	public PreferencesActivity(POM em, OnDeckTabActivity tabActivity, ViewGroup rootViewGroup) {
		super(tabActivity, R.layout.preferences, rootViewGroup);
		this.em = em;
	}
	
	public PreferencesActivity(POM em, OnDeckTabActivity tabActivity, ViewGroup rootViewGroup, boolean shouldOpenTimeStandrdsPop) {
        super(tabActivity, R.layout.preferences, rootViewGroup);
        this.em = em;
        this.shouldOpenTimeStandardsPop = shouldOpenTimeStandrdsPop;
    }
	
	@Override
	public void populateView(View v) {
		// prefs must be set before setupDefaultScreen and update run, because both read stored
		// values from it.
		prefsPOM = PreferenceManager.getManager(getActivity());
		prefs = MainMenu.getActivePreference();

		shakeGroup = (LinearLayout)findViewById(R.id.shake_group);
		preference_in_water_button = (TUToggleButton)findViewById(R.id.preference_in_water_button);
		preference_empty_rosters_button = (TUToggleButton)findViewById(R.id.preference_empty_rosters_button);
		preference_shake_start_button = (TUToggleButton)findViewById(R.id.preference_shake_start_button);
		preference_vibrate_button = (TUToggleButton)findViewById(R.id.preference_vibrate_button);
		preference_remember_pass_button = (TUToggleButton)findViewById(R.id.preference_remember_pass_button);
		preference_allow_relay_lead_leg_button = (TUToggleButton)findViewById(R.id.preference_allow_relay_lead_leg_button);
		preference_timestandard_showage = (TUToggleButton)findViewById(R.id.preference_time_standards_showage_button);
		shake_sensitivity_bar = (SeekBar)findViewById(R.id.shake_sensitivity_bar);
		shake_sensitivity = (TUTextView)findViewById(R.id.shake_sensitivity);
		shake_sensitivity_bar.setOnSeekBarChangeListener(this);
		
	    spinner = (Spinner) findViewById(R.id.time_standard_filter_spinner);
				
		// Parent builds hide the coach-only rows before the values are filled in. update() still
		// sets their toggles, so the stored values are kept.
		if (Dependencies.isParent.make()) hideCoachOptionsFromParent();
		
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(MainMenu.getMainMenu().getVersionString());
		
		this.setupDefaultScreen(v);
		
		update();
    }

    @Override
    public void onActivityCameToTop(){
        // Uses prefs and spinner, which populateView assigns. The adapter is rebuilt each time the
        // screen returns to the top, and the selection is set from the filter's ordinal.
        selectedFilter = prefs.timeStandardFiltering.get();
        spinnerAdapter = ArrayAdapter.createFromResource(
                 getActivity(), R.array.ts_filter, R.layout.small_spinner);
         spinnerAdapter
                 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         spinner.setAdapter(spinnerAdapter);
         spinner.setSelection(selectedFilter.ordinal());
        // The listener is attached after the selection is set. onItemSelected compares the new
        // value with the current filter, so a callback for the item already selected saves
        // nothing.
        spinner.setOnItemSelectedListener(this);
        if(shouldOpenTimeStandardsPop){
        	// performClick opens the dropdown as though the user had tapped it, so a caller can
        	// land directly in the filter choice.
        	spinner.performClick();
        }
    }
    
    /**
     * Parents shouldn't see all of those data-driven prefs.
     */
    private void hideCoachOptionsFromParent() {
        // Hides the help-email button and the four coach rows: in-water attendance, visible
        // rosters, relay lead leg and empty rosters.
        LinearLayout inH2O = (LinearLayout)findViewById(R.id.inH2O);
        LinearLayout visRosters = (LinearLayout)findViewById(R.id.visRosters);
        LinearLayout leadLeg = (LinearLayout)findViewById(R.id.leadLeg);
        LinearLayout emptyRosters = (LinearLayout)findViewById(R.id.emptyRosters);
        
        Button emailButton = (Button) findViewById(R.id.pref_help);
        emailButton.setVisibility(View.GONE);
        inH2O.setVisibility(View.GONE);
        visRosters.setVisibility(View.GONE);
        leadLeg.setVisibility(View.GONE);
        emptyRosters.setVisibility(View.GONE);
    }

    /**
     * Sync the UI state with the preferences state (refresh all button ui values).
     */
    private void update() {
        preference_in_water_button.setChecked(prefs.attendanceDefaultsSwimmerPresent.get());
        preference_empty_rosters_button.setChecked(prefs.showEmptyRosters.get());
        preference_shake_start_button.setChecked(prefs.shakeToStart.get());
        preference_vibrate_button.setChecked(prefs.vibrateOnStart.get());
        preference_remember_pass_button.setChecked(prefs.rememberPasswords.get());
        
        preference_allow_relay_lead_leg_button.setChecked(prefs.deckEntryAllowLeadLegs.get());

        preference_timestandard_showage.setChecked(prefs.timeStandardShowAge.get());
        
        // The sensitivity controls are shown only while shake-to-start is on. A toggle of that
        // property calls update() again, which shows or hides them.
        shakeGroup.setVisibility(prefs.shakeToStart.get() ? View.VISIBLE : View.GONE);
        
        // The stored sensitivity is converted to a unit amount. For example, an amount of 0.5 sets
        // progress to 50 and the label to 1.0+9.0*0.5 = "5.5", the same text onProgressChanged
        // gives for progress 50.
        double amount = OnDeckTabActivity.shakeSensitivityToUnit(prefs.shakeSensitivity.get());
        shake_sensitivity_bar.setProgress((int)(100*amount));
        shake_sensitivity.setText(String.format("%.1f", 1.0+9.0*amount));
        
        getView().requestLayout();
    }

    /**
     * Unlike the other toggles, this one saves without calling update(), so no dependent views are
     * refreshed here.
     */
    public void toggleAttendanceInH2O(View v) {
        prefs.attendanceDefaultsSwimmerPresent.set(!prefs.attendanceDefaultsSwimmerPresent.get());
        prefsPOM.save(prefs);
    }

    /**
     * Shared path for the boolean settings: flip the value, persist the whole Preference object,
     * then resync every widget so dependent views match the new value.
     */
    private void toggle(BooleanProperty<?> property) {
        property.set(!property.get());
        prefsPOM.save(prefs);
        update();
    }
    
    public void toggleShowEmpties(View v) {
        toggle(prefs.showEmptyRosters);
    }
    
    public void toggleShakeToStart(View v) {
        toggle(prefs.shakeToStart);
    }
    
    public void toggleVibrate(View v) {
        toggle(prefs.vibrateOnStart);
    }
    
    public void configureLapDistances(View v) {
        Log.i(TAG, "TODO: lap distances");
    }
    
    public void toggleHideNav(View v) {
        toggle(prefs.autoHideNavBar);
    }
    
    public void toggleShowAge(View v) {
        toggle(prefs.timeStandardShowAge);
    }
    
    public void toggleRememberPasswords(View v) {
        toggle(prefs.rememberPasswords);
    }
    
    public void customizeNavBar(View v) {
        Log.i(TAG, "TODO: nav bar customize");
    }

    private SimpleAdapter adapter;
    private LayoutInflater inflater;
    private List<Integer> imgIds;
    private List<TabDescriptor> tabs;
    /**
     * Rows for the default-screen adapter, each a map with one "image" key that holds a drawable
     * resource id. makeSpinnerData fills it in tab order, so row indexes match the indexes in tabs
     * and imgIds.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Index of the current default screen in tabs, imgIds and data. It is 0 when no tab tag
     * matches the stored preference.
     */
    private int defScreenIdx = 0;
    private Spinner defScreenSpinner;
    
  //default screen spinner
    public void setupDefaultScreen(View v) {
    	imgIds = new ArrayList<Integer>();
    	tabs = MainMenu.getMainMenu().getValidTabs();
    	// makeSpinnerData fills imgIds and data and returns the saved default's index, which is
    	// needed before the adapter's highlight and the initial selection are set up.
    	defScreenIdx = makeSpinnerData(imgIds, tabs);
    	
    	inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	defScreenSpinner = (Spinner)v.findViewById(R.id.default_screen);
    	adapter = new SimpleAdapter(v.getContext(), data,
    			R.layout.image_spinner_item, 
    			new String[] { "image" }, new int[] { R.id.image } ) {
    		
    		@Override 
    		public View getDropDownView(int position, View convertView, ViewGroup parent) {
    			View v = convertView;
    			if (v == null) v = inflater.inflate(R.layout.image_spinner_item, null);

    			Map<String, Object> m = data.get(position);
    			int imgresid = (Integer)m.get("image");
    			boolean selected = position == defScreenIdx;
    			
    			ImageView iv = (ImageView)v.findViewById(R.id.image);
    			iv.setImageResource(imgresid);
    			
    			v.setSelected(selected);
    			v.setBackgroundColor(selected ? TUColors.DARK_GREY:0xFF000000);
    			
    			return v;
    		}
    	};
    	
    	defScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The guard skips the callback for the item that is already the default, including
				// the one fired by the initial setSelection, so opening the screen does not
				// re-save the preference.
				if (position != defScreenIdx) onSelDefault(position);
			}
		});
    	
    	defScreenSpinner.setAdapter(adapter);
    	// The closed spinner shows the chosen tab's icon as its own background rather than through
    	// an item view.
    	defScreenSpinner.setBackgroundResource(imgIds.get(defScreenIdx));
    	defScreenSpinner.setSelection(defScreenIdx);
    }
    
    /**
     * Moves the highlight and the spinner background to the new tab, and notifyDataSetChanged
     * redraws the dropdown rows. It then stores that tab's tag as the default screen and saves.
     */
    public void onSelDefault(int idx) {
    	defScreenIdx = idx;
    	defScreenSpinner.setBackgroundResource(imgIds.get(defScreenIdx));
    	defScreenSpinner.setSelection(defScreenIdx);
    	adapter.notifyDataSetChanged();
    	
    	TabDescriptor td = tabs.get(defScreenIdx);
    	prefs.defaultScreen.set(td.getTabTag());
    	prefsPOM.save(prefs);
    }
    
    /**
     * Adds one icon id and one data row per tab, in order, and returns the index of the tab whose
     * tag equals the stored default. For tabs A, B, C with a stored tag of B it returns 1; if no
     * tag matches it returns 0. If several tags matched, the last one would win.
     */
    protected int makeSpinnerData(List<Integer> imgIds, List<TabDescriptor> tabs) {
    	int defIdx = 0;
    	String defScreenTag = prefs.defaultScreen.get();
    	for (TabDescriptor td : tabs) {
    		imgIds.add(td.getIconDrawable());
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("image", td.getIconDrawable());
    		data.add(map);
    		
    		if (td.getTabTag().equals(defScreenTag)) defIdx = imgIds.size()-1;
    	}
    	return defIdx;
    }

    public void configureTimeStandards(View v) {
    	TimeStandardPickerActivity timeStandardPicker = new TimeStandardPickerActivity(getActivity(), getRootViewGroup(), em);
        startNestedActivity(timeStandardPicker);
    }
    
    public void configureRosterVisibility(View v) {
        // Loads only rosters not marked deleted, sorted by name. The same list is kept in
        // allRosters so the result callback can save those objects.
        allRosters = 
                em.getAll(new Roster(), 
                         new MatchCriteria[]{ DB.roster.deleted.equalCriteria(false) }, 
                         new SortOrder[]{ DB.roster.name.orderAsc() });
        MultiPickerActivity<Roster> rosterPicker = new MultiPickerActivity<Roster>(this.getActivity(), this.getRootViewGroup(), 
                getString(R.string.visible_rosters), 
                allRosters, 
                null, 
                em);
        // Select-all is turned off for this picker, and this screen is registered as the sink so
        // it receives the picker's result or cancellation.
        rosterPicker.setAllowSelectAll(false);
        rosterPicker.setActivitySink(this);
        startNestedActivity(rosterPicker);
    }
    
    public void toggleAllowLeadLegs(View v) {
        toggle(prefs.deckEntryAllowLeadLegs);
    }

    @Override
    public void onActivityResultSourced(List<?> result) {
        // A null or empty result changes nothing. allRosters stays set until the next result or
        // cancellation.
        if (result == null || result.size() == 0) return;
        // Only a result whose first element is a Roster counts as the roster picker's. Each roster
        // in allRosters is then saved, not just the returned items, and the list is released.
        if (result.get(0) instanceof Roster) {
            for (Roster r : allRosters) {
            	em.save(r);
            }
            allRosters = null;
        }
    }

    @Override
    public void onActivityResultCancelled() {
        // Drops the loaded rosters without saving any of them.
        allRosters = null;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates only the label while dragging. progress 0 gives "1.0" and progress 100 gives
		// "10.0", which matches the 1 + 9*amount mapping in update(). Nothing is saved until the
		// touch ends.
		shake_sensitivity.setText(String.format("%.1f", 1.0+0.09*progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts progress back to a unit amount (progress 75 gives 0.75) and stores the
		// converted sensitivity. Saving happens once per drag, when the finger lifts.
		double amount = (double)seekBar.getProgress()/100.0;
		prefs.shakeSensitivity.set(OnDeckTabActivity.unitScaleToShakeSensitivity(amount));
		prefsPOM.save(prefs);
	}

    String build;
    String cpu;
    String mem;
    String screenSize;

	public void emailSupport(View v) {
		User u = MainMenu.getActiveUser();
        // Must run before the body is built, because it fills the build, cpu, mem and screenSize
        // fields appended below.
        setHardwareInfo();
        
        // Parent builds use a different support address and a different app name in the body
        // template.
        boolean isParent = Dependencies.isParent.make();
		String to;
        if (isParent) {
            to = getResources().getString(R.string.email_ondeckparentandroid);
        } else {
            to = getResources().getString(R.string.email_ondeckandroid);
        }

        // The body template takes the app name, the user's team and the username, and the device
        // details follow.
        String body = String.format(
                getResources().getString(R.string.pref_email_body),
                (isParent) ? getResources().getString(R.string.odap) : getResources().getString(R.string.oda), 
                u.team.get(),
                u.username.get());
        body += build;
        body += cpu;
        body += mem;
        body += screenSize;
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND); 
        emailIntent.setType("text/plain"); 
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to}); 
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_request)); 
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // The send intent is started from the main menu activity, so the user's mail app composes
        // the message.
        MainMenu.getMainMenu().startActivity(emailIntent);
	}
    
    private void setHardwareInfo() {
        // Each piece starts with a newline so that it begins on its own line when appended to the
        // email body.
        build = "\nBuild: " + Build.BRAND + " " + Build.DISPLAY + " " + "(" + BackwardsCompatibilityTool.getBuildHardware() + ")";
        
        cpu = "\nCPU: " + Build.CPU_ABI;
        
        Runtime r = Runtime.getRuntime();
        // Runtime reports these figures in bytes for the app's JVM heap, not for the whole device.
        long freeMem = r.freeMemory();
        long maxMem = r.maxMemory();
        long totalMem = r.totalMemory();
        mem = "\nMemory -\n" +
              "Free: " + String.valueOf(freeMem) + "\n" +
              "Max: " + String.valueOf(maxMem) + "\n" +
              "Total: " + String.valueOf(totalMem) + "\n";

        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the default display of the hosting activity's window manager.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenSize = "Screen Size (not counting tool bars or system bars):\n" + dm.widthPixels + "x" + dm.heightPixels + "\n";

    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Spinner positions are zero-based while filter codes start at 1, so position 0 maps to
		// code 1. The preference is saved only when the code differs from the current filter.
		int pos = position + 1;
		if(pos != selectedFilter.getCode()) {
			selectedFilter = TimeStandardFiltering.toTimeStandardFilter(pos);
			prefs.timeStandardFiltering.set(selectedFilter);
			prefsPOM.save(prefs);
			shouldOpenTimeStandardsPop = false;
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		shouldOpenTimeStandardsPop = false;
	}

    public void rateInStore(View v) {
        MainMenu.getMainMenu().showOnDeckInMarket();
    }
    
    private AlertDialog.Builder alert;
    public static final String UPLOAD_CODE = "upload80";
    
    public void uploadDB(View v) {    
        
        // Without a connection the user gets a message and no code prompt is shown.
        if (!MainMenu.hasNetworkConnectivity()) {
            showMessage(getString(R.string.sync_no_network));
            return;
        }
        alert = makeUploadAlert();
        alert.show();
     }
    
     AlertDialog.Builder makeUploadAlert() {
         // Builds a dialog with one text field. The user must type the upload code before the
         // database is sent.
         AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()); 
         alert.setTitle(getString(R.string.enter_upload_code));
          
         final EditText input = new EditText(getActivity()); 
         alert.setView(input);
         
          alert.setPositiveButton(getString(R.string.ok), 
                  new DialogInterface.OnClickListener() { 
             @Override
             public void onClick(DialogInterface dialog, int whichButton) { 
                 String value = input.getText().toString(); 

                 // The entered text is compared with UPLOAD_CODE regardless of letter case. A
                 // mismatch only shows a message, and the user has to start the upload again.
                 if (value.equalsIgnoreCase(UPLOAD_CODE)) 
                     doUpload();
                 else 
                     showMessage(getString(R.string.incorrect_code));
             }});
          
          // The empty listener only lets the button close the dialog.
          alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) { }
          });
          
         return alert;
     }
 
     protected void doUpload() {
         // Collects the database file plus the active account's email and team alias, which
         // identify the upload.
         File file = em.getDBFile();
         String email = MainMenu.getActiveUser().getAccount(em).email.get();
         String teamAlias = MainMenu.getActiveUser().team.get();

         try {
             DBUploader uploader = new DBUploader(file, email, teamAlias);
             URI uri = ConnectionProfile.profileFactory.make().getDBSendURI();
             String uploadMsg = getString(R.string.uploading_db);

             // The uploader runs as a Task under a progress display. If the DBUploader constructor
             // throws FileNotFoundException, the error is only logged and no progress or message
             // is shown.
             showProgress(uploadMsg, new UploaderTask(uploader, uri, this));
         } catch (FileNotFoundException e) {
             Log.e(TAG, "DBUploader: File not found : " + e);
         }
     }
     /**
      * Holds the screen it reports to as a field and keeps the send result in success between run
      * and taskComplete.
      */
     static final class UploaderTask implements Task { 
         boolean success= false; 
         private final DBUploader uploader; 
         private final URI uri; 
         private NestedActivity activity; 

         public UploaderTask(DBUploader uploader, URI uri, NestedActivity activity) { 
             this.uploader= uploader; 
             this.uri= uri; 
             this.activity= activity; 
         } 

         @Override public void run() { 
             // The result of send is recorded here, and taskComplete reads it to choose the
             // message.
             success = uploader.send(uri); 
         }

         @Override public void taskComplete() {
             if (!success) { 
                 activity.showMessage(activity.getString(R.string.cant_send_db)); 
                 
             }
             else {
                 activity.showMessage(activity.getString(R.string.db_sent)); 
             }
         }
     }
     
     public void postToFacebook(View view) {
		// Checks connectivity first and shows a fixed message when there is none. Otherwise it
		// opens the Facebook screen with the post link taken from resources.
		if (!MainMenu.hasNetworkConnectivity()) {
			this.showMessage("The internet is not currently available on this device.");
			return;
		}
		
		FacebookActivity facebookActivity = new FacebookActivity(getActivity(), getRootViewGroup());
		facebookActivity.setLinkParam(getString(R.string.fb_link_for_post));
		this.startNestedActivity(facebookActivity);    	 
     }

    public void downloadDatabase(View view){
    	if (!MainMenu.hasNetworkConnectivity()) {
    		this.showMessage("The internet is not currently available on this device.");
    		return;
    	}
    	
    	Team team = MainMenu.getActiveTeam(em);
    	// The flag is saved on the team before the sync starts, so the sync can read it from the
    	// database and request a full refresh.
    	team.forceFullRefresh.set(true);
    	em.save(team);
    	// After the sync is triggered, the sync screen is opened as a grouped activity in the
    	// current tab so the user can follow its progress.
    	SyncTask.triggerSync(em, this.getActivity(), true);
    	
    	SyncActivity syncActivity = 
				new SyncActivity(em, 
						MainMenu.getCurrentOnDeckTabActivity(), 
						MainMenu.getRootViewGroup());
		MainMenu.getMainMenu().startGroupedActivity(syncActivity);  
    	
    }
}
