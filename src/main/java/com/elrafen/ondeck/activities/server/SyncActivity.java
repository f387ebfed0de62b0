/*
 * Drives the sync screen. populateView binds the widgets once. onActivityCameToTop fetches the
 * database handle again, may start a sync on its own, redraws the screen and subscribes to the
 * "SPC" and "SCC" channels. Notifications can arrive on any thread and are replayed on the UI
 * thread: "SPC" updates the message line, while "SCC" also reloads the handle and redraws
 * everything. The interval and wifi-only choices are written straight to the active preference and
 * saved. canActivityExit removes both subscriptions.
 */
package com.elrafen.ondeck.activities.server;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.TUToggleButton;
import com.elrafen.ondeck.xml.parsing.ParsingProgressMessage;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.UpgradeManager;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.text.MessageFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class SyncActivity extends NestedActivity implements NotificationObserver {
    private static final String TAG = "SyncActivity";

    private POM pom;
    private Preference pref;
    private ProgressBar progressBar;
    private TUButton syncButton;
    private TUButton upgradeButton;
    private TUTextView lastSyncHeading;
    private TUToggleButton wifiSync;
    private RadioGroup intButtons;
    private TUTextView dirtyCountView;

    private TUTextView progressMessageView;
    private PreferenceManager prefsPOM;

    public SyncActivity(POM pom, OnDeckTabActivity tabs, ViewGroup parent) {
        super(tabs, R.layout.sync, parent);
        this.pom = pom;
    }

    /**
     * An empty account table is treated as never synced.
     */
    public static boolean hasEverSynced(POM pom) {
        return pom.getEntityCount(new Account()) > 0;
    }

    @Override
    public void populateView(View myView) {
        prefsPOM = PreferenceManager.getManager(getActivity());
        pref = MainMenu.getActivePreference();
        progressBar = findViewById(ProgressBar.class, R.id.progress);
        syncButton = findViewById(TUButton.class, R.id.syncButton);
        upgradeButton = findViewById(TUButton.class, R.id.upgrade);
        lastSyncHeading = findViewById(TUTextView.class, R.id.lastSyncHeading);
        wifiSync = findViewById(TUToggleButton.class, R.id.wifiOnly);
        intButtons = findViewById(RadioGroup.class, R.id.intButtons);
        progressMessageView = findViewById(TUTextView.class, R.id.progressMessages);
        dirtyCountView = findViewById(TUTextView.class, R.id.dirtyCountView);
        // Both start hidden. updateUI shows the progress bar only while a sync runs, and only
        // setupExpiredBeta reveals the upgrade button.
        progressBar.setVisibility(View.INVISIBLE);
        upgradeButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCameToTop() {
        pom = POMFactory.getFactory().getPOM();
        if (MainMenu.isExpiredBeta()) {
            setupExpiredBeta();
        }
        // && binds tighter than ||, so a pending upgrade resync starts a sync even offline. A
        // first sync or a forced refresh needs a network, so a fresh install that is offline skips
        // the automatic sync.
        if ((!hasEverSynced(pom) || Team.getRootTeam(pom).forceFullRefresh.get()) && MainMenu.hasNetworkConnectivity()
           || UpgradeManager.needsResync()) {
            doSync(null); // automatically sync on first entry or forced refresh when connected, or after an upgrade.
            // The upgrade flag is cleared right after the trigger, so it fires once whatever the
            // sync's outcome.
            UpgradeManager.setNeedsResync(false);
        }
        if (!MainMenu.hasNetworkConnectivity()) {
            showError("There is no network available.");
        }
        updateUI();
        NotificationCenter.getDefaultCenter().addObserver("SPC", this);
        NotificationCenter.getDefaultCenter().addObserver("SCC", this);
    }

    void setupExpiredBeta() {
        boolean uninstall = MainMenu.getMainMenu().isOnDeckInstalled();
        upgradeButton.setVisibility(View.VISIBLE);
        // When the installed check is true, the button opens the system delete dialog for the beta
        // package. Otherwise it keeps its layout text and opens the store listing.
        if (uninstall) {
            upgradeButton.setText("Uninstall Beta");
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri packageURI = Uri.parse("package:com.elrafen.ondeckbeta");
                    Intent uninstallIntent =
                       new Intent(Intent.ACTION_DELETE, packageURI);
                    MainMenu mainMenu = MainMenu.getMainMenu();
                    mainMenu.startActivity(uninstallIntent);
                }
            });
        } else {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenu.getMainMenu().showOnDeckInMarket();
                }
            });
        }
    }


    private void updateUI() {
        boolean syncActive = SyncTask.isSyncInProgress();
        // The button is hidden while a sync runs or the device is offline, so no second sync can
        // be started from here.
        syncButton.setVisibility(MainMenu.hasNetworkConnectivity()
           && !SyncTask.isSyncInProgress() ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(syncActive ? View.VISIBLE : View.INVISIBLE);

        Date lastDownload = pref.lastDownload.get();

        if (syncActive) {
            lastSyncHeading.setText(R.string.sync_active);
        } else if (lastDownload != null && !lastDownload.before(new Date(90, 0, 1))) {
            lastSyncHeading.setText(AndroidStringUtils.formattedHtml(getResources(), R.string.last_sync,
               MessageFormat.format("{0, date, medium} {0,time,short}", lastDownload)));
        } else {
            lastSyncHeading.setText(AndroidStringUtils.formattedHtml(getResources(), R.string.last_sync, getString(R.string.never)));
        }

        wifiSync.setChecked(pref.wifiOnlySync.get());
        int interval = pref.syncInterval.get();
        int count = intButtons.getChildCount();
        // Checks the radio button whose integer value equals the stored interval in minutes. If
        // none matches, this loop checks nothing.
        for (int i = 0; i < count; i++) {
            View v = intButtons.getChildAt(i);
            TURadioButton b = (TURadioButton) v;
            if (b.getValueAsInt() == interval) {
                b.setChecked(true);
            }
        }
        // Re-enables the button that doSync disabled.
        syncButton.setEnabled(true);

        // find out how many objects need to be synced
        Team team = Team.getRootTeam(pom);
        dirtyCountView.setText(String.format(getResources().getString(R.string.dirty_items), team.modifiedCount(pom)));
    }

    public void doSync(View v) {
        // Stays disabled until the next updateUI, after an "SCC" notification or a return to this
        // screen. The view argument is unused, which is why onActivityCameToTop passes null.
        syncButton.setEnabled(false);
        SyncTask.triggerSync(pom, getActivity(), true);
    }

    @Override
    public int getHelpHTMLResource() {
        return R.string.sync_help;
    }

    public void setInterval(View v) {
        int minutes = ((TURadioButton) v).getValueAsInt();
        pref.syncInterval.set(minutes);
        prefsPOM.save(pref);
    }

    public void toggleWifiOnly(View v) {
        // Flips the stored flag rather than reading the toggle. updateUI sets the toggle from this
        // same flag, which keeps the two matching.
        pref.wifiOnlySync.set(!pref.wifiOnlySync.get());
        prefsPOM.save(pref);
    }

    @Override
    public void notifiy(final String channel, final Object message) {
        // Posts can come from background threads, such as the download progress timer, so view
        // changes are moved onto the UI thread.
        MainMenu.doOnUIThread(new Runnable() {
            public void run() {
                Log.i(TAG, "notify: " + channel + ", " + message);
                // A ParsingProgressMessage renders itself with this screen's resources, other
                // messages use toString, and a null message is ignored.
                if (message != null && channel.equals("SPC")) {
                    if (message instanceof ParsingProgressMessage) {
                        progressMessageView.setText(((ParsingProgressMessage) message).toString(getResources()));
                    } else {
                        progressMessageView.setText(message.toString());
                    }
                }
                if (channel.equals("SCC")) {
                    String msg = "";
                    // Boolean true shows the waiting-for-database-generation text and a String is
                    // shown as is. False or any other type clears the line.
                    if (message instanceof Boolean) {
                        Boolean val = (Boolean)message;
                        if (val.booleanValue()) {
                            msg = getString(R.string.sync_waiting_for_dbgen);
                        }
                    } else if (message instanceof String) {
                        msg = (String) message;
                    }
                    progressMessageView.setText(msg);
                    // The handle is fetched again before updateUI, so the redraw and the dirty
                    // count read the current database.
                    pom = POMFactory.getFactory().getPOM();
                    updateUI(); // update yourself
                }
            }
        });
    }

    @Override
    public boolean canActivityExit() {
        // Both subscriptions are dropped, and exit is always allowed.
        NotificationCenter.getDefaultCenter().removeObserver("SPC", this);
        NotificationCenter.getDefaultCenter().removeObserver("SCC", this);
        return true;
    }

}
