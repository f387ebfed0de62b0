/*
 * Sync settings with short database codes and four-letter short names. fromTUCode returns Auto for
 * an unknown code such as 50.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum SyncStatus {
	Auto((short)0,"AUTO")
	, Enabled((short)10, "ENAB")
	, Disabled((short)99, "DISA")
	;
	/**
	 * These fields are package-private and not final; only the constructor assigns them here.
	 */
	short code;	
	String shortName;
	
	private final static I18Nbase I = I18NBaseFactory.getI18N();
	
	private SyncStatus(short c, String sname) {
		code = c;
		shortName = sname;
	}
	
	public String shortName() {
		return shortName;
	}
	
    public short toTUCode() {
    	return code;
    }
    
    public static SyncStatus fromTUCode(short v) {
    	for (SyncStatus s : SyncStatus.values()) {
    		if (s.code == v) {
    			return s;
    		}
    	}
    	return SyncStatus.Auto;
    }
    
    public String longName() {
    	switch (this) {
    	// The default label sits before Auto and falls through into it, so any constant without
    	// its own case is labelled as Auto.
    	default: 
        	case Auto: return I.tr("Auto");
        	case Enabled: return I.tr("Enabled");
        	case Disabled: return I.tr("Disabled");
    	}
    }

}
