package com.elrafen.ondeck.db.entities;

import java.util.ArrayList;

/**
 * Used by chooser to nail down the endpoint.
 * Region 2 maps to the regional host; everything else uses the default host.
 */
public enum TeamLocation {
    Invalid("Select Team Country...", 0, 26),
    Localhost("Localhost", 0, 100),
    Test("Test", 0, 101),
    United_States("United States", 1, 25),
    Australia("Australia", 2, 1),
    Bahamas("Bahamas", 1, 2),
    Bosnia("Bosnia", 1, 3),
    Bahrain("Bahrain", 1, 4),
    Brazil("Brazil", 1, 5),
    Canada("Canada", 1, 6),
    China("China", 1, 7),
    France("France", 1, 8),
    India("India", 1, 9),
    Indonesia("Indonesia", 1, 10),
    Ireland("Ireland", 1, 11),
    Japan("Japan", 1, 12),
    Mexico("Mexico", 1, 13),
    New_Zealand("New Zealand", 1, 14),
    Norway("Norway", 1, 15),
    Panama("Panama", 1, 16),
    Saudi_Arabia("Saudi Arabia", 1, 17),
    Scotland("Scotland", 1, 18),
    Singapore("Singapore", 1, 19),
    South_Africa("South Africa", 1, 20),
    Spain("Spain", 1, 21),
    Thailand("Thailand", 1, 22),
    UAE("UAE", 1, 23),
    United_Kingdom("United Kingdom", 1, 24);

    public final String name;
    public final int region;
    public final int code;
    private TeamLocation(String nm, int region, int code) {
        name = nm;
        this.region = region;
        this.code = code;
    }

    /**
     * Lookup compares the display name ignoring case; an unknown or null name falls back to
     * United_States rather than null.
     */
    public static TeamLocation fromName(String nm) {
        for (TeamLocation l : TeamLocation.values()) {
            if (l.name.equalsIgnoreCase(nm)) return l;
        }
        return United_States;
    }

    public String host() {
        // Android emulator's address of the host machine, unless the ondeck.localhost setting names another
        if (this == Localhost) return System.getProperty("ondeck.localhost", "10.0.2.2");
        // Only region 2 selects the regional host; regions 0 and 1 share the default host.
        return (this.region == 2 ? "au.sync.example" : "www.sync.example");
    }

    public int port() {
        if (this == Localhost) return 8080;
        // Test differs from production only by port; it shares the default host.
        return (this == Test ? 444 : 443);
    }

    public int getCode(){return this.code;}

    /**
     * Looks up by numeric code, not by ordinal, and returns null when no location has that code.
     */
    public static TeamLocation toStatus(int i){
        for(TeamLocation status : TeamLocation.values()){
            if(status.getCode() == i){
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    /***
     * The location list will show different values based on test mode.
     * @param isTestMode When false, Test and Localhost are left out.
     * @return The locations to offer in the chooser
     */
    public static TeamLocation[] locationsToShow(boolean isTestMode){
        TeamLocation[] locations;
        if (isTestMode) {
            locations = TeamLocation.values();
        } else {
            // Keeps declaration order, so Invalid stays first in the chooser.
            ArrayList<TeamLocation> rv = new ArrayList<TeamLocation>(TeamLocation.values().length);
            for (TeamLocation t : TeamLocation.values()) {
                if (t == Test || t == Localhost) continue;
                rv.add(t);
            }
            locations = rv.toArray(new TeamLocation[0]);
        }
        return locations;
    }

}
