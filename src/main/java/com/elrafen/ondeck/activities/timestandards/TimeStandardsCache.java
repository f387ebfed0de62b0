/*
 * Holds time standards and their per-event requirement details in static maps shared across the
 * app, reloaded through reloadIfOutdated, which keeps a successful load for 15 minutes. A reload
 * clears both maps, loads every standard for the active team into allStandards, then loads the
 * details of the standards the user chose to see, or with none chosen those whose LSC matches the
 * team's. Details land in visibleStandardDetails keyed by standard ID and then by event key.
 * invalidate clears the maps and the timestamp so the next reloadIfOutdated refetches.
 */
package com.elrafen.ondeck.activities.timestandards;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.rest.EventKey;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.util.TaskTimer;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.util.Function1;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class TimeStandardsCache {
    /**
     * 15 * 60 * 1000 ms, i.e. 900000 ms or 15 minutes.
     */
    private static final long refreshInterval = 15 * 60 * 1000;
    private static final Logger log = Logger.getLogger(TimeStandardsCache.class.getSimpleName());

    public static TIntObjectHashMap<HashMap<EventKey, ArrayList<TimeStandardDetail>>> visibleStandardDetails = new TIntObjectHashMap<HashMap<EventKey, ArrayList<TimeStandardDetail>>>();
    public static TIntObjectHashMap<TimeStandard> allStandards = new TIntObjectHashMap<TimeStandard>();
    /**
     * Time of the last successful reload; 0 makes the next age check always fail.
     */
    private static long lastRefresh = 0;

    private static boolean forceReload(POM pom) {
        // The details load runs only if the standards load succeeded; with no chosen standards it
        // takes its default IDs from allStandards.
        return loadAllStandards(pom) && loadVisibleDetails(pom);

    }
    public static boolean reloadIfOutdated(POM pom) {
        long now = System.currentTimeMillis();
        // A failed reload leaves lastRefresh unchanged, so the next call tries again instead of
        // waiting out the interval.
        if (now - lastRefresh < refreshInterval) {
            return true;
        }

        // Cleared first because both loaders add to the maps rather than replace them.
        visibleStandardDetails.clear();
        allStandards.clear();
        boolean ok = forceReload(pom);
        if (ok) {
            lastRefresh = now;
        }
        return ok;

    }

    public static void invalidate() {
        lastRefresh = 0;
        visibleStandardDetails.clear();
        allStandards.clear();
    }

    /**
     * Groups each returned detail under its standard ID, then its event key; details sharing both
     * accumulate in one list in response order. Existing lists are not cleared here, so callers
     * clear first as reloadIfOutdated does.
     */
    public static boolean loadVisibleDetails(final POM pom) {
        final boolean[] ok = new boolean[1];

        Preference prefs = MainMenu.getActivePreference();
        ConnectionProfile profile = ConnectionProfile.profileFactory.make();

        long[] visibleStandardIDs;
        boolean noVisibleStandards = prefs.visibleStandards.get().length == 0;

        // Logs the network and JSON-processing phases; started just before the request is
        // processed.
        final TaskTimer timer = new TaskTimer(0, Level.INFO);

        // An empty preference falls back to the team's default standards.
        visibleStandardIDs = noVisibleStandards ? defaultVisibleStandardsForTeam(pom) : prefs.visibleStandards.get();

        String uri = profile.getUriForTimeStandardDetails(visibleStandardIDs);

        JSONArrayRequest req = new JSONArrayRequest(uri, new Function1<Object, JSONArray>() {
            @Override
            public Object apply(JSONArray jsonArray) {
                try {
                    timer.finished("Loading standard details", "network request");
                    int cnt = jsonArray.length();

                    for (int i=0; i<cnt; i++) {
                        TimeStandardDetail detail = new TimeStandardDetail(jsonArray.getJSONObject(i));
                        HashMap<EventKey, ArrayList<TimeStandardDetail>> detailsForID = visibleStandardDetails.get(detail.id);
                        if (detailsForID == null) {
                            detailsForID = new HashMap<EventKey, ArrayList<TimeStandardDetail>>();
                            visibleStandardDetails.put(detail.id, detailsForID);
                        }

                        ArrayList<TimeStandardDetail> details = detailsForID.get(detail.key);
                        if (details == null) {
                            details = new ArrayList<TimeStandardDetail>();
                            detailsForID.put(detail.key, details);
                        }

                        details.add(detail);

                    }
                    timer.finished("Loading standard details", "JSON processing");
                    ok[0] = true;
                }
                catch (JSONException e) {
                    log.log(Level.SEVERE, "Failed to parse standard detail", e);
                }

                return null;
            }
        }, new Function1<Object, Exception>() {
            // Failure returns without logging; ok stays false.
            @Override
            public Object apply(Exception e) {
                return null;
            }
        });
        timer.started();


        req.process();
        return ok[0];
    }

    /**
     * Loads all standards first when allStandards is empty, then returns the IDs of those whose
     * LSC equals the team's LSC ignoring case; the set drops duplicates and its array order is
     * unspecified, and a failed load yields an empty array.
     */
    public static long[] defaultVisibleStandardsForTeam(POM pom)
    {
        Team team = MainMenu.getActiveTeam(pom);
        if (allStandards.size() == 0) {
            loadAllStandards(pom);
        }

        TLongHashSet result = new TLongHashSet();
        String targetLSC = team.lsc.get();
        for (TimeStandard s : allStandards.valueCollection()) {
            if (s.lsc.equalsIgnoreCase(targetLSC)) {
                result.add(s.id);
            }
        }
        return result.toArray();
    }

    /**
     * Puts each parsed standard into allStandards by ID without clearing first; a parse error
     * clears the map so a partial list is not kept.
     */
    private static boolean loadAllStandards(POM pom)
    {
        final boolean ok[] = new boolean[1];

        int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
        String uri = ConnectionProfile.profileFactory.make().getUriForTimeStandards(teamID);
        JSONArrayRequest req = new JSONArrayRequest(uri, new Function1<Object, JSONArray>() {
            @Override
            public Object apply(JSONArray jsonArray) {
                try {
                    int sz = jsonArray.length();
                    for (int i=0; i<sz; i++) {
                        TimeStandard std = new TimeStandard(jsonArray.getJSONObject(i));
                        allStandards.put(std.id, std);
                    }
                    ok[0] = true;
                }
                catch (JSONException e) {
                    log.log(Level.SEVERE, "Unable to parse JSON", e);
                    allStandards.clear();
                }
                return null;
            }
        }, new Function1<Object, Exception>() {
            @Override
            public Object apply(Exception e) {
                log.log(Level.SEVERE, "Unable to load standards", e);
                return null;
            }
        });
        req.process();
        return ok[0];

    }
}
