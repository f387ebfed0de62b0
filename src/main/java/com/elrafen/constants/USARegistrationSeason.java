/*
 * Registration season kinds, each with a stored integer code and a USA code. A season can be found
 * from its integer code or from its translated display name, and both searches return NotSet when
 * nothing matches.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum USARegistrationSeason implements DBEnumeration<USARegistrationSeason> {
    /**
     * Stored as 0 with USA code Z, and returned by both lookups on a miss.
     */
    NotSet(0, "Z"),
    Season1(10, "1"),
    Season2(20, "2"),
    Individual(30, "3"),
    YearRound(40, "N"),
    SingleMeet(50, "M"),
    Outreach(60, "O");
    
    public final int code;
    public final String usaCode;
    private USARegistrationSeason(int dbCode, String usaCode) { this.code = dbCode; this.usaCode = usaCode; }	
	
    public int toCode() { return code; }
    
    /**
     * Codes step by 10, so an in-between code such as 15 yields NotSet.
     */
    public static USARegistrationSeason fromCode(int n) {
    	for (USARegistrationSeason s : USARegistrationSeason.values()) { if (s.code == n) { return s; } }
    	return NotSet;
    }
    
    public String getUSACode() { return usaCode; }
    
	private static final I18Nbase I = I18NBaseFactory.getI18N();
    public String localizedName() {
    	switch (this) {
    		case Season1: return I.tr("Season 1");
		    case Season2: return I.tr("Season 2");
		    case Individual: return I.tr("Season Individual");    	
		    case YearRound: return I.tr("Year Round");
			case NotSet: return I.tr("Not Set");
			case SingleMeet: return I.tr("Single Meet");
			case Outreach: return I.tr("Outreach");
			// Every constant has its own case, so this branch is not reached by any constant
			// listed here.
			default: return "";
    	}
    }
    
    /**
     * Compares against names translated for the current call, exactly and with case. Unmatched
     * text, or null, gives NotSet.
     */
    public static USARegistrationSeason fromLocalizedName(String s) {
    	for (USARegistrationSeason v : values()) { if (v.localizedName().equals(s)) { return v; } }
    	return NotSet;
    }
    
    public USARegistrationSeason lookup(int code) { 
        return fromCode(code); 
    }
}
