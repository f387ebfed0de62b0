/*
 * Registration status kinds, each with a stored integer code and a USA code. A status can be found
 * from its integer code or from its translated display name, and both searches fall back to
 * NotSet.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum USARegistrationStatus implements DBEnumeration<USARegistrationStatus> {
    /**
     * Stored as 0 with USA code Z, and returned by both lookups on a miss.
     */
    NotSet (0, "Z"),
    New (10, "N"),
    Renew (20, "R"),
    Change (30, "C"),
    Delete (40, "D"),
    NoReg (50, "X");
    
    public final int code;
    public final String usaCode;
    private USARegistrationStatus(int dbCode, String usaCode) { this.code = dbCode; this.usaCode = usaCode; }
    
    public int toCode() { return code; }
    /**
     * Codes step by 10, so 25, for example, yields NotSet.
     */
    public static USARegistrationStatus fromCode(int n) {
    	for (USARegistrationStatus s : USARegistrationStatus.values()) { if (s.code == n) { return s; } }
    	return USARegistrationStatus.NotSet;
    }
    
    public String getUSACode() { return usaCode; }
    
    /**
     * Compares exactly against each constant's current translated label, in declaration order. A
     * null or unmatched string returns NotSet, and "No Reg" resolves to NoReg.
     */
    public static USARegistrationStatus fromLocalizedName(String s) {
    	for (USARegistrationStatus v : values()) { if (v.localizedName().equals(s)) { return v; } }
    	return NotSet;
    }
    
	private static final I18Nbase I = I18NBaseFactory.getI18N();
	// This value is visible to the user
    public String localizedName() {
    	switch (this) {
    		case New: return I.tr("New");
	    	case Renew: return I.tr("Renew");
			case Change: return I.tr("Change");
			case Delete: return I.tr("Delete");
			case NoReg: return I.tr("No Reg");
			case NotSet: return I.tr("Not Set");
			// The default shares NoReg's label, so text produced here parses back to NoReg.
			default: return I.tr("No Reg");	
    	}
    }

    @Override
    public USARegistrationStatus lookup(int code) {
        return fromCode(code);
    }
}
