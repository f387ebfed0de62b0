package com.elrafen.ondeckparent;

import android.content.Context;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.ResyncRequest;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManager {

    private static final Logger log = Logger.getLogger("OnDeck");

    /**
     * Static, so each constructor replaces the map for every instance. Keys are version strings
     * and values are comma-separated table names.
     */
    static TreeMap<String, String> staleTableNameMap = new TreeMap<>();
    static boolean needsResync = false;

    int calculatedCurrentVersion = 100000; //initialize to 1.0.0 or higher
    int calculatedStoredVersion = 100000;

    String currentVersion = "1.0.0";
    String storedVersion = "1.0.0";

    private POM pom;
    final File storedVersionFile;

    public UpgradeManager(POM pom, Context context) {
        this.pom = pom;
        File loc = context.getFilesDir();
        this.storedVersionFile = new File(loc, "storedVersion");


        currentVersion = MainMenu.getVersion();
        calculatedCurrentVersion = UpgradeManager.calculateBuildNumber(currentVersion);

        // Check if the stored version file is missing or does not hold a valid version
        if (!IOUtil.readOneLineFromFile(storedVersionFile,"").matches("^\\d+.*$")) {
            // If so, write out the current version
            IOUtil.writeOneLineToFile(storedVersionFile, currentVersion);
        }
        // Read in the version file
        storedVersion = IOUtil.readOneLineFromFile(storedVersionFile, storedVersion);
        calculatedStoredVersion = UpgradeManager.calculateBuildNumber(storedVersion);
        // Read in the upgrade property file for the stale tables per version
        try {
            InputStream in = context.getAssets().open("upgrade.properties");
            staleTableNameMap = buildStaleTableMap(in);
            // Set when a row is newer than the stored version, that is when tables went stale
            // since the last run. The other constructor leaves this flag unchanged.
            needsResync = getStaleTableNamesFromMap().size() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    UpgradeManager(POM pom, File propFile, File verFile, String fromVersion, String toVersion) {
        this.pom = pom;
        this.currentVersion = toVersion;
        this.storedVersion = fromVersion;
        calculatedCurrentVersion = UpgradeManager.calculateBuildNumber(toVersion);
        calculatedStoredVersion = UpgradeManager.calculateBuildNumber(fromVersion);

        this.storedVersionFile = verFile;
        try {
            InputStream i = new FileInputStream(propFile);
            staleTableNameMap = buildStaleTableMap(i);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String standardizeBuildVersion(String version) {
        if (version.length() > 0) {
            int lastIndex = version.length() - 1;
            char lastChar = version.charAt(lastIndex);
            // check if last char is a digit and if not, cut it off
            if (!(lastChar >= '0' && lastChar <= '9'))
                version = String.valueOf(version.substring(0, lastIndex));
        }
        return version;
    }


    public static int calculateBuildNumber(String version) {
        // Drops one trailing non-digit, so "1.2.3b" is read as "1.2.3".
        version = standardizeBuildVersion(version);

        String[] subStringArray = version.split("\\.");
        int result = 0;
        // Packs major, minor and incremental into one int, e.g. "1.2.3" becomes 100000 + 2000 + 3
        // = 102003. Order is kept only while minor stays below 100 and incremental below 1000. A
        // string with fewer than two dot-separated parts, or a non-numeric part, throws.
        result += Integer.valueOf(subStringArray[0]) * 100000; //major
        result += Integer.valueOf(subStringArray[1]) * 1000; //minor
        if (subStringArray.length > 2)
            result += Integer.valueOf(subStringArray[2]); //incremental

        return result;
    }

    private void expireStaleData() {
        TreeMap<String, String> tablesToSync = getStaleTableNamesFromMap();
        Set<String> s = tablesToSync.keySet();
        for (String name : s) {
            addResyncRequest(name);
        }
    }

    public static boolean needsResync() {
        return needsResync;
    }

    public static void setNeedsResync(boolean state) {
        needsResync = state;
    }


    private void addResyncRequest(String name) {
        ResyncRequest r = new ResyncRequest();
        r.name.set(name);
        // A dbid of -1 marks a request for the whole table rather than one row.
        r.dbid.set(-1);
        pom.save(r);
    }

    public static void deleteAllResyncs(POM pom) {
        ArrayList<ResyncRequest> allResyncs = pom.getAll(new ResyncRequest());
        for (ResyncRequest r : allResyncs) {
            pom.delete(r);
        }
    }

    private void setForceRefreshTrue() {
        Team t = Team.getRootTeam(pom);
        t.forceFullRefresh.set(true);
        pom.save(t);
    }

    public boolean isNewVersion() {
        return calculatedCurrentVersion > calculatedStoredVersion;
    }

    public boolean shouldGetMessageAndExpireStale() throws IOException {
        if (isNewVersion()) {
            // Overwriting the file does not change the in-memory build numbers, so the return
            // value below still reports the new version.
            IOUtil.writeOneLineToFile(storedVersionFile, currentVersion);
        }
        // Runs on every call, not only on upgrade. It picks tables from rows newer than the stored
        // version as read at construction.
        expireStaleData();
        // Must run after expireStaleData so that deleteAllResyncs removes the requests just
        // queued, leaving a single Team request.
        verifyAndSetForceRefresh();

        return isNewVersion();
    }

    // If the Team table is stale, force a full refresh and replace all pending resyncs with a single Team resync
    protected void verifyAndSetForceRefresh() {
        if (getStaleTableNamesFromMap().containsKey("Team")) {
            setForceRefreshTrue();
            UpgradeManager.deleteAllResyncs(pom);
            addResyncRequest("Team");
        }
    }

    protected TreeMap<String, String> getStaleTableNamesFromMap() {
        TreeMap<String, String> rv = new TreeMap<>();
        for (String rowID : staleTableNameMap.keySet()) {
            String fullRow = staleTableNameMap.get(rowID);
            // rowID is the version string in format 1.0.0
            int staleVersionNumber = calculateBuildNumber(rowID);

            // If the property version number is greater than our calculated stored version number
            // meaning that the property version is greater than our stored version, then we
            // parse and populate the rv (return value)
            if (staleVersionNumber > calculatedStoredVersion) {
                String[] tableNames = fullRow.split("\\,");
                for (String item : tableNames) {
                    // Skips empty entries such as the gap in "A,,B".
                    if (!item.matches("")) {
                        // A table named in several rows keeps the version of the last key in
                        // TreeMap string order, where "1.10.0" sorts before "1.9.0".
                        rv.put(item.trim(), rowID);
                    }
                }
            }
        }
        return rv;
    }

    private TreeMap<String, String> buildStaleTableMap(InputStream in) {
        TreeMap<String, String> rv = new TreeMap<>();

        try {
            Properties p = new Properties();
            p.load(in);

            String buildVer;
            String staleTableName;
            for (Object k : p.keySet()) {
                buildVer = (String) k;
                staleTableName = (String) p.get(k);
                rv.put(buildVer, staleTableName);
            }

        } catch (Exception e) {
            log.log(Level.SEVERE, "Unable to create stale message map", e);
        } finally {
            // Closes the stream even when loading fails. A failed load yields an empty or partial
            // map.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
        return rv;
    }
}
