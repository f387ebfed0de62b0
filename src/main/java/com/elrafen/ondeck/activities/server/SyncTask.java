/*
 * Runs a background sync of the local database with a server. triggerSync claims a static
 * in-progress flag, builds a SyncTask and executes it. doInBackground checks connectivity and then
 * makes up to five attempts, each either a delta sync or an initial-database download followed by
 * a delta sync. A delta sync writes local changes to syncup.xml and exchanges it for syncdown.xml;
 * if the upload succeeded it marks local data as synced, then parses the reply into the database,
 * reports status and fetches member photos. Progress text and a final completion carrying the
 * timeout flag are posted to NotificationCenter channels.
 */
package com.elrafen.ondeck.activities.server;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.elrafen.constants.MediaType;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.xml.parsing.TeamParser;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.GCMIntentService;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Handles all negotiations with the server required to update local data.
 */
public class SyncTask extends AsyncTask<ConnectionProfile, Object, Object> {
    private final static String TAG = "SyncTask";
    /**
     * Channel names for NotificationCenter. ProgressChannel carries localized status strings from
     * updateProgress and retrieveInitialDatabase; CompleteChannel is posted once per run, from the
     * finally block of doInBackground, with hadTimeout as its payload.
     */
    public static final String ProgressChannel = "SPC";
    public static final String CompleteChannel = "SCC";

    /**
     * Whether or not we met some kind of network timeout that would have
     * caused a normal sync to be skipped/aborted.
     */
    private boolean hadTimeout = false;

    /**
     * java.util.logging logger used next to android.util.Log; both are used across this class.
     */
    private final static Logger log = Logger.getLogger(SyncTask.class.getSimpleName());

    /**
     * Whether or not we have a Sync currently in progress
     */
    private static boolean syncInProgress = false;

    /**
     * Sets the syncInProgress flag to newValue and returns the old value
     * @param newValue value to set the syncInProgress flag to
     * @return the old value of syncInProgress.
     */
    private synchronized static boolean setSyncInProgress(boolean newValue) {
        // Reading and writing under the same lock makes this an atomic get-and-set, so only one of
        // two racing callers can see false.
        boolean rv = syncInProgress;
        syncInProgress = newValue;
        return rv;
    }

    public synchronized static boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Not final: retrieveInitialDatabase and doInBackground replace it with a fresh POM after a
     * new database file has been installed, so later steps work on the new database.
     */
    private POM pom;
    private final PreferenceManager prefsPOM;
    private final Preference prefs;
    private I18N messages;
    private File auxFilesDir;
    private final boolean wasUserTriggered;
    private final String username;
    private final String password;
    /**
     * Set by showSyncActivityAndMessage before a forced reload. getInitDBOpenMenuAndDoDeltaSync
     * reads it to delay showing the menu until after the delta sync.
     */
    private boolean delayMenu;
    private NotificationCenter notifications = NotificationCenter.getDefaultCenter();
    private SyncNetworking networking;

    SyncTask(POM pom, PreferenceManager prefsPOM, File auxFilesDir,
             I18N messages, boolean wasUserTriggered, SyncNetworking networking) {
        super();
        this.pom = pom;
        this.prefsPOM = prefsPOM;
        // Preferences and credentials are read once, on the thread that builds the task, and stay
        // fixed for the life of the task.
        this.prefs = MainMenu.getActivePreference();
        this.messages = messages;
        this.auxFilesDir = auxFilesDir;
        this.wasUserTriggered = wasUserTriggered;
        User u = MainMenu.getActiveUser();
        this.username = u.username.get();
        this.password = u.password.get();
        this.networking = networking;
    }

    /**
     * Begins a synchronization with the server.
     * @param pom
     * @param tab Current tab activity
     * @param userTriggered whether or not the sync was user triggered or scheduled
     * @return the started task, or null if a sync was already running
     */
    public static synchronized SyncTask triggerSync(POM pom, OnDeckTabActivity tab, boolean userTriggered) {
        Log.d(TAG, "triggerSync: userTriggered=" + userTriggered);
        // Claims the flag before any work is done. The flag is released only in the finally block
        // of doInBackground, so a second call returns null until that run ends, even if the run
        // skips the sync.
        boolean wasRunning = setSyncInProgress(true);
        Log.d(TAG, "triggerSync: starting sync, wasRunning=" + wasRunning);
        if (wasRunning) {
            Log.i(TAG, "Sync already running. Not triggering again.");
            return null;
        }

        File auxDir = tab.getFilesDir();
        PreferenceManager prefsPOM = PreferenceManager.getManager(tab);
        I18N messages = ResourcesWrapper.getInstance();
        SyncTask rv = new SyncTask(pom, prefsPOM, auxDir, messages, userTriggered, new SyncNetworkingImpl(messages));
        // Passes exactly one profile; doInBackground and the networking calls use syncServer[0].
        rv.execute(ConnectionProfile.profileFactory.make());
        return rv;
    }

    /**
     * Method used to determine if we shouldn't be doing a sync for various reasons such as
     * user chooses not to sync on cellular, no connection at all, or some other failure.
     * @return true if the sync shouldn't be started for some reason, false otherwise
     */
    private boolean shouldSkipSync(ConnectionProfile[] syncServer) {
        // Starts as true, so having no network connectivity at all skips the sync with nothing
        // logged.
        boolean rv = true;
        if (MainMenu.hasNetworkConnectivity()) {
            // Only scheduled syncs honour the Wi-Fi-only preference; a user-triggered sync runs on
            // any connection.
            if (!wasUserTriggered && MainMenu.getActivePreference().wifiOnlySync.get() && !MainMenu.isWifiAvailable()) {
                // User wants us to only do auto-sync on Wifi, but we're not on Wifi.
                log.info("Auto-sync skipped. No WiFi.");
            } else if (syncServer == null || syncServer.length == 0 || syncServer[0] == null){
                // Safety check to prevent sync without server specified.
                log.severe("Sync called without a connection profile!");
            } else {
                rv = false; // All is well with the universe. Let's sync!
            }
        }

        return rv;
    }

    /**
     * Code to execute on the background thread. This is the part that does the work.
     * @param syncServer server/profile to contact
     * @return null in our case. We don't actually use it.
     */
    @Override
    protected Object doInBackground(ConnectionProfile... syncServer) {
        try {
            if (shouldSkipSync(syncServer)){
                Log.d(TAG, "doInBackground: skipping sync");
                return null;
            }

            // tries is incremented before each attempt, so attempts are numbered 1 to 5. The loop
            // ends at 5 through the break below, before the loop condition can reach 6.
            int tries = 0;
            boolean deltaOK = false;
            hadTimeout = false;
            Team team = getTeamForSync();
            // Read from the root team, which getTeamForSync creates if none exists yet. That means
            // the flag is false on a first run.
            boolean isForceReload = team.forceFullRefresh.get();

            while (++tries != 6) {
                try {
                    // The delta path is used only when a sync has happened before and no reload is
                    // requested. Otherwise the menu is hidden and the full database is fetched.
                    if (SyncActivity.hasEverSynced(pom) && !isForceReload) {
                        deltaOK = doDeltaSync(false, tries, auxFilesDir, syncServer);
                    } else {
                        MainMenu.hide();
                        if (isForceReload && SyncActivity.hasEverSynced(pom)) {
                            showSyncActivityAndMessage();
                        }
                        if (isForceReload) {
                            // Do an extra delta sync before the forced reload.
                            boolean forceDeltaOK = doDeltaSync(false, tries, auxFilesDir, syncServer);
                            if (!forceDeltaOK) {
                                Log.d(TAG, "doInBackground: forceDelta failed");
                                tellUserDBisBad();
                            }
                        }

                        deltaOK = getInitDBOpenMenuAndDoDeltaSync(team, syncServer, false, tries, auxFilesDir);
                    }

                    // Runs after every attempt that did not throw, including a successful one. The
                    // value grows with the attempt number: 1000 after the first, 2000 after the
                    // second.
                    Dependencies.sleeperFactory.make(tries * 1000);
                } catch (android.database.sqlite.SQLiteException bde) {
                    // A bad local database forces a full reload on the next try.
                    isForceReload = true;
                    Crittercism.logHandledException(bde);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "SyncTask failed: ", e);
                }
                // A download timeout ends the retries at once. Without a timeout, a failed attempt
                // is retried until the fifth.
                if (deltaOK || tries >= 5 || hadTimeout)
                    break;
            }

            if (deltaOK) {
                prefs.lastDownload.set(new Date());
                // Reopens the database from the factory, because an initial download may have
                // replaced the file. The root team is then read back from that database.
                pom = POMFactory.getFactory().getPOM();
                team = Team.getRootTeam(pom);

                // The force flag is cleared only after a successful sync that reloaded. If the sync
                // fails, or the flag was set while a delta sync ran, it stays set, so the next sync
                // reloads.
                if (isForceReload && team.forceFullRefresh.get()) {
                    team.forceFullRefresh.set(false);
                    pom.save(team);
                }

                prefsPOM.save(prefs);
                // Runs only after a successful sync, so the access level follows the freshly
                // downloaded Account rows.
                updateAccessLevel();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "SyncTask had an error: " + e);
        } finally {
            Log.d(TAG, "doInBackground: sync ended");
            // Runs on every path, including a skipped sync and an exception, so the in-progress
            // flag can never stay set.
            setSyncInProgress(false);
            notifications.post(CompleteChannel, hadTimeout);
            Crittercism.leaveBreadcrumb(this.getClass().getCanonicalName() + ".doInBackground(), hadTimeout=" + hadTimeout);
        }

        return null;
    }

    private void tellUserDBisBad() {
        // Dialogs must be created on the UI thread. AlertDialog's constructor is protected, so an
        // empty anonymous subclass is built instead.
        MainMenu.doOnUIThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog(MainMenu.getCurrentOnDeckTabActivity()) {
                };
                d.setTitle(R.string.sync_title);
                d.setMessage(AndroidStringUtils.formattedHtml(MainMenu.getCurrentOnDeckTabActivity().getResources(), R.string.sync_db_bad));
                d.show();
            }
        });
    }

    private void showSyncActivityAndMessage() {
        // Set on the background thread before the UI work is posted. A later
        // getInitDBOpenMenuAndDoDeltaSync in this task therefore sees it even if the Runnable has
        // not run yet.
        delayMenu = true;
        MainMenu.doOnUIThread(new Runnable() {
            @Override
            public void run() {
                MainMenu mm = MainMenu.getMainMenu();
                // Avoids stacking a second SyncActivity and a second dialog when one is already
                // showing.
                if (!(MainMenu.getCurrentOnDeckTabActivity().getTopActivity() instanceof SyncActivity)) {
                    mm.startGroupedActivity(new SyncActivity(pom, MainMenu.getCurrentOnDeckTabActivity(), MainMenu.getRootViewGroup()));

                    AlertDialog d = new AlertDialog(MainMenu.getCurrentOnDeckTabActivity()) {
                    };
                    d.setTitle(R.string.sync_title);
                    d.setMessage(AndroidStringUtils.formattedHtml(MainMenu.getCurrentOnDeckTabActivity().getResources(), R.string.forced_sync_msg));
                    d.show();
                }
            }
        });
    }

    private void updateAccessLevel() {
        Account acct = new Account();
        // Looks up the Account whose id matches the active user. The user's admin type in
        // preferences is rewritten only when it differs, so an unchanged level causes no write.
        if (pom.findAny(acct, Account.DBID, MainMenu.getActiveUser().userID.get())) {
            if (MainMenu.getActiveUser().adminType.get() != acct.adminType.get()) {
                Log.i(TAG,"User Admin type has changed to: " + acct.adminType.get());
                MainMenu.getActiveUser().adminType.set(acct.adminType.get());
                prefsPOM.upsertUser(MainMenu.getActiveUser());
            }
        }
    }

    private boolean getInitDBOpenMenuAndDoDeltaSync(Team team, ConnectionProfile[] syncServer, boolean sendAll, int tries, File fileDir) {
        boolean rv = false;
        // Nothing else happens unless the initial database was installed. A failed or timed-out
        // download returns false, and the retry loop in doInBackground decides what follows.
        if (retrieveInitialDatabase(team, syncServer[0])) {
            // This condition and the one after the delta sync are complements when isParent gives
            // the same answer both times. So the menu slides in exactly once: before the delta
            // sync for a non-parent build without delay, and after it otherwise.
            if (!Dependencies.isParent.make() && !delayMenu)
                MainMenu.showWithSlide();
            rv = doDeltaSync(sendAll, tries, fileDir, syncServer);
            if (Dependencies.isParent.make() || delayMenu)
                MainMenu.showWithSlide();
            // Push registration is posted to the UI thread after each installed database.
            MainMenu.doOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GCMIntentService.register(MainMenu.getMainMenu());
                }
            });
        }
        return rv;
    }

    private Team getTeamForSync() {
        Team team;
        // getRootTeam is called twice on the existing-team path.
        if (Team.getRootTeam(pom) != null) {
            team = Team.getRootTeam(pom);
        } else {
            // With no root team yet, a minimal one is saved with id -1, alias from the factory,
            // "X" codes, the name "Unknown" and the reload flag off. That lets the first sync
            // proceed.
            team = (new Team(-1));
            team.alias.set(POMFactory.getFactory().getTeam());
            team.clubCode.set("X");
            team.lsc.set("X");
            team.name.set("Unknown");
            team.forceFullRefresh.set(false);
            pom.save(team);
        }
        return team;
    }

    /**
     * The function that does all the actual heavy lifting of synchronization.
     *
     * @param sendAllMedia Whether or not all local photos should be sent to the server.
     * @return True if the sync was successful. False otherwise.
     */
    boolean doDeltaSync(boolean sendAllMedia, int tries, File tmpDir, ConnectionProfile ...syncServer) {
        File syncUpFile = new File(tmpDir, "syncup.xml");
        File syncDownFile = new File(tmpDir, "syncdown.xml");

        try {
            Team team = Team.getRootTeam(pom);
            updateProgress(R.string.buildingRequest);
            // Taken before the upload file is built. Later cleanup acts only on rows changed
            // before this time, so edits made while the sync runs stay pending for the next one.
            Date startTime = new Date();
            Log.d(TAG, "Sync Start Time:" + startTime);

            buildSyncUpFile(team, new FileOutputStream(syncUpFile), sendAllMedia);
            updateProgress(R.string.sending_updates);

            // Local data is marked synced only when the exchange reports success. The downloaded
            // file is parsed either way.
            if (networking.doGranularExchange(syncServer[0],
                    new FileInputStream(syncUpFile), new FileOutputStream(syncDownFile)))
                syncUpCompleted(startTime);

            updateProgress(R.string.processing_data);
            TeamParser p = new TeamParser(pom);
            StringBuffer errors = new StringBuffer();

            // Parse problems are only logged; the method still returns true.
            if (!p.parse(new InputSource(new InputStreamReader(new FileInputStream(syncDownFile))), errors)) {
                log.warning("There were problems during sync: " + errors.toString());
            }

            updateProgress(R.string.recording_status);

            try {
                // A failure to report status is logged and swallowed, so it never turns a finished
                // sync into a failure.
                networking.sendSyncStatusToServer(syncServer[0], p.getSyncID(), sendAllMedia, tries);
            } catch (Exception e) {
                log.severe("Unable to confirm sync with server");
            }

            fetchMemberPhotosIfNeeded(pom);
            return true;
        } catch (android.database.sqlite.SQLiteException bde) {
            log.log(Level.SEVERE, "Sync Failure, Bad DB:", bde);
            throw bde;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Sync failed!", e);
            return false;
        }
    }

    void buildSyncUpFile(Team team, FileOutputStream foutUp, boolean sendAllMedia) throws FileNotFoundException, IOException {
        // Stores the credentials captured in the constructor, the sendAllMedia choice and the
        // current admin type on the team before it is streamed. Usage statistics travel with it
        // and are cleared in syncUpCompleted.
        team.setSyncParameters(20, username, password, sendAllMedia,
                MainMenu.getActiveUser().adminType.get());
        team.setUsageStats(prefsPOM.getUsageStatistics());
        writeSyncupFile(foutUp, pom, team);
    }

    /**
     * Get the initial database from the server
     *
     * @param profile connection profile to contact
     * @return True if we successfully retrieved the Initial DB, false otherwise
     */
    boolean retrieveInitialDatabase(Team team, ConnectionProfile profile) {
        boolean rc = false; // Not true until we see otherwise.
        File target = pom.getDBFile();
        // The download goes to a sibling ".tmp" file, so the database is replaced only after a
        // complete download.
        File tmpFile = new File(pom.getDBFile().getAbsolutePath() + ".tmp");
        NotificationCenter.getDefaultCenter().post(ProgressChannel, messages.getString(R.string.generating_database));

        // Result codes used here: 0 installs the file, 2 marks a timeout, and any other value
        // simply fails.
        int rv = networking.getInitialDB(profile, username,
                password, team.alias.get(), 20, tmpFile);

        if (rv == 0) {
            // Runs while pom still points at the old database, because the media records that
            // locate the files on disk are read from it.
            deleteMediaFiles();
            target.delete();
            if (!tmpFile.renameTo(target)) {
                log.severe("Unable to put initial db in place!");
                tmpFile.delete();
            } else {
                // The old POM is closed and a new one opened on the renamed file. Visible
                // standards are then set up from the new data.
                pom.close();
                pom = POMFactory.getFactory().getPOM();
                prefsPOM.initializeVisibleStandards(pom);
                rc = true;
            }
        } else if (rv == 2) {
            hadTimeout = true;
        }

        return rc;
    }

    private void deleteMediaFiles() {
        ArrayList<MediaFile> mflist = pom.getAll(new MediaFile());
        int cnt = 0;
        for (MediaFile mf : mflist) {
            // The path comes from the record and its extension. The count includes only files that
            // File.delete actually removed.
            File path = pom.getFile(mf, null, mf.extension.get());
            if (path.delete()) cnt++;
        }
        log.info("deleteMediaFiles: " + cnt + " files deleted");
    }

    static void markMediaFilesInSync(POM pom, Date syncTime) {
        ArrayList<MediaFile> arr = new ArrayList<MediaFile>();
        MediaFile template = new MediaFile();
        // Walks the table in pages of 100, with offsets 0, 100, 200 and so on. The loop ends on
        // the first fetch after which arr is empty. Every media file gets syncTime, not only the
        // modified ones.
        final int pageSize = 100;
        int offset = 0;

        do {
            pom.getAllPaginated(template, arr, pageSize, offset);
            offset += pageSize;
            for (MediaFile f : arr) {
                f.syncTime.set(syncTime);
                pom.save(f);
            }
        } while (arr.size() > 0);
    }

    /*
     * Fetch member photos if needed. This is currently fairly simple. We fetch every member photo marked modified or not yet fetched.
     */
    @SuppressWarnings("unchecked")
    private void fetchMemberPhotosIfNeeded(POM pom) {
        updateProgress(R.string.fetching_member_photos);
        Member template = new Member();

        // Picks members whose photo state is anything but None.
        for (Member mem : pom.getAll(template, new MatchCriteria[]{template.photoState.notEqualCriteria(Member.PhotoState.None.dbVal())}, null)) {
            MediaFile mf = mem.photo.get(pom);
            if (mf == null) {
                // A member with no photo record gets a new MediaFile: a fresh id, the "jpg"
                // extension, the member as owner and the photo media type. It is marked not
                // modified, so it is not uploaded as a local change.
                mf = new MediaFile(null, false);
                mf.dbid.set(pom.nextID(mf));
                mf.extension.set("jpg");
                mf.ownerDbid.set(mem.getDBID());
                mf.setMediaType(MediaType.MEMBERPHOTO);
                mf.locallyModified.set(false);
                mf.syncTime.set(new Date());
                pom.save(mf);
                mem.photo.set(mf);
            }

            File path = pom.getFile(mf, null, mf.extension.get());
            // A fetch happens when the server marked the photo Updated, or when no file exists
            // locally. For a missing file, File.lastModified returns 0, so the request has no
            // since limit.
            if ((mem.photoState.get() == Member.PhotoState.Updated.dbVal()) || !path.exists()) {
                long since = path.lastModified();
                Log.d(TAG, "Fetching " + path);
                if (MediaFileUtil.fetchMediaFromServer(MediaType.MEMBERPHOTO, mem.getDBID(), 0, path, since)) {
                    // The state becomes Valid only after a successful fetch. A failed fetch leaves
                    // Updated in place, so the next sync tries again.
                    if (mem.photoState.get() != Member.PhotoState.Valid.dbVal()) {
                        mem.photoState.set(Member.PhotoState.Valid.dbVal());
                    }
                }
            }

            // The member is saved only if the photo link or the state changed.
            if (mem.isDirty()) {
                pom.save(mem);
            }
        }
        updateProgress(R.string.blank);
    }

    private void processPendingDeletes(Date syncStartTime) {

        // Every entity type that is an EditableRemoteObject is scanned. Rows flagged as deleted
        // before the sync started are removed for good, since the server has now received the
        // deletion.
        for (ManagedObject mo : pom.getEntities()) {
            if (mo instanceof EditableRemoteObject) {
                EditableRemoteObject ero = (EditableRemoteObject) mo;
                @SuppressWarnings("unchecked")
                ArrayList<EditableRemoteObject> pendingObjects =
                        pom.getAll(ero, new MatchCriteria[]{ero.wasDeletedBeforeTimeCriteria(true, syncStartTime)}, null);
                for (EditableRemoteObject deleteMe : pendingObjects) {
                    pom.delete(deleteMe);
                }
            }
        }
    }

    private void markEditableObjectsInSync(POM pom, Date syncStartTime) {

        for (ManagedObject entity : pom.getEntities()) {
            if (entity instanceof EditableRemoteObject) {
                EditableRemoteObject ero = (EditableRemoteObject) entity;
                ArrayList<EditableRemoteObject> items =
                        pom.getAll(ero, new MatchCriteria[]{ero.wasLocallyModifiedBeforeTime(syncStartTime)}, null);

                for (EditableRemoteObject obj : items) {
                    if (obj.isLocallyModified()) {
                        Log.d(TAG, "Was Dirty: " + obj.toString());
                        obj.markClean();
                        pom.save(obj);
                    }
                }
            }
        }

    }

    /**
     * The types listed as send-once are not kept after upload. Rows changed before the sync start
     * are deleted, and newer ones wait for the next upload.
     */
    private void deleteSendOnceObjectsInSync(POM pom, Date syncStartTime, ManagedObject<?>[] sendOnce) {
        for (ManagedObject entity : sendOnce) {
            if (entity instanceof EditableRemoteObject) {
                EditableRemoteObject ero = (EditableRemoteObject) entity;
                @SuppressWarnings("unchecked")
                ArrayList<EditableRemoteObject> items =
                        pom.getAll(ero, new MatchCriteria[]{ero.wasChangedBeforeTime(syncStartTime)}, null);

                for (EditableRemoteObject obj : items) {
                    Log.d(TAG, "sent once: " + obj.toString());
                    pom.delete(obj);
                }
            }
        }

    }

    private void writeSyncupFile(FileOutputStream fout, POM em, Team t) throws FileNotFoundException, IOException {
        // Closes the writer and then the stream it wraps. The caller's FileOutputStream is closed
        // here, not by the caller.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(fout));
        t.stream(out, em, true, 0);
        out.close();
        fout.close();
    }

    /**
     * Called when we succeed in sending changes upstream.
     *
     * @param startTime startTime of the sync.
     */
    private void syncUpCompleted(Date startTime) {
        updateProgress(R.string.marking_local_data);
        // The order matters: each step uses startTime, so only data that existed when the upload
        // file was built is marked synced or deleted.
        prefsPOM.clearStatistics();
        markMediaFilesInSync(pom, startTime);
        processPendingDeletes(startTime);
        markEditableObjectsInSync(pom, startTime);
        deleteSendOnceObjectsInSync(pom, startTime, DB.getSendOnceEntities());
    }

    private void updateProgress(int messageID) {
        // Posts the localized text for listeners, such as a progress display, and logs the same
        // text.
        notifications.post(ProgressChannel, messages.getString(messageID));
        Log.i(TAG, messages.getString(messageID));
    }

    /**
     * @return the number of minutes since the last sync
     */
    public static long minutesSinceLastSync() {
        Preference p = MainMenu.getActivePreference();
        // Integer division truncates to whole minutes. For example, 150000 ms elapsed gives 150000
        // / 60000 = 2.
        long minSinceLastDownload = (System.currentTimeMillis() - p.lastDownload.get().getTime()) / (1000 * 60);
        return minSinceLastDownload;
    }

    /**
     * Checks the auto-sync settings and triggers sync if need be.
     * @param pom database to store to sync to
     * @param currentActivity current tab activity doing the sync
     */
    public static void triggerSyncIfItHasBeenAWhile(POM pom, OnDeckTabActivity currentActivity) {
        try {
            Preference p = MainMenu.getActivePreference();

            // An interval of 0 turns auto-sync off.
            if (MainMenu.getActivePreference().syncInterval.get() == 0) {
                Log.i(TAG, "Auto-refresh is disabled.");
            } else {
                long minSinceLastDownload = minutesSinceLastSync();
                Log.i(TAG, String.format("It has been %d minutes since the last sync", minSinceLastDownload));

                // The comparison is strict: with an interval of 30, a sync is triggered at 31
                // minutes but not at 30. Any exception, such as a failure to read preferences, is
                // logged and the auto-sync is skipped.
                if (minSinceLastDownload > p.syncInterval.get())
                    SyncTask.triggerSync(pom, currentActivity, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Skipping auto-sync", e);
        }
    }
}
