package com.elrafen.constants;

import com.elrafen.i18n.Translation;

import static com.elrafen.constants.DBEnumerationHelper.tr;

/**
 * Each stroke carries a one-bit internal code and an SDIF code; the SDIF codes differ from the
 * internal ones, as with Breast at 0x04 against "3".
 */
public enum Stroke implements DBEnumeration<Stroke> {
    Free(               0x01, "1", tr("Free")),
    Back(               0x02, "2", tr("Back")),
    Breast(             0x04, "3", tr("Breast")),
    Fly(                0x08, "4", tr("Fly")),
    Medley(             0x10, "7", tr("Medley"));


    // Order for making relay teams (first stroke in relay is leg 1, etc...) 
	private static final Stroke[] relayTeamMap = new Stroke[] { Back, Breast, Fly, Free };
	// Order for making individual teams (first stroke in medley is leg 1 etc... )
	private static final Stroke[] individualMap = new Stroke[] { Stroke.Fly, Stroke.Back, Stroke.Breast, Stroke.Free };

    private final short code;
    private final String SDIFCodeStr; 
    private final short SDIFCode; 
    private final Translation name;
	
	private Stroke(int code, String SDIFcode, Translation name) { 
        this.code = (short)code; 
        this.SDIFCodeStr = SDIFcode;
        // An SDIF code string that is not a number makes class loading fail here.
        this.SDIFCode = Short.parseShort(SDIFcode);
        this.name = name;
    }

    @Override
    public int toCode() { return this.toTUCode(); }

    @Override
    public String localizedName() { return name.getTranslation(); }

    @Override
    public Stroke lookup(int code) {
        return DBEnumerationHelper.fromCode(values(), code, Free);
    }

    @Deprecated /** use the DBEnumeration interface instead */
	public short toTUCode() {
		return this.code;
	}

	/** The SDIF code includes values different than the TUCode for relay strokes. */
	public short toSdifCode(boolean isRelay) {
	    // SDIF keeps separate codes for context: an individual Medley is 5 and a relay Free is 6,
	    // while a relay Medley keeps 7.
	    return (!isRelay && this == Medley) ? 5 
	            : (isRelay && this == Free) ? 6 : Short.parseShort(SDIFCodeStr);
	}
	
    public String toSdifCodeStr(boolean isRelay) {
        return (!isRelay && this == Medley) ? "5" 
                : (isRelay && this == Free) ? "6" : SDIFCodeStr;
    }
    
    public static Stroke fromSdifCodeStr(String sdifCodeStr) {
        return fromSDIFCode(Short.parseShort(sdifCodeStr));
    }

    /**
     * Any value from 0x10 upward is read as Medley; lower values that are not exact codes, such as
     * 3, fall back to Free.
     */
    public static Stroke fromTUCode(short stroke) {
        // anything at or above the Medley code is treated as Medley
        return (stroke >= Medley.code) ? Medley : Free.lookup(stroke); 
    }
    
    /**
     * Codes 5 and 6 are checked first because no constant stores them; anything else unknown
     * returns Free.
     */
    public static Stroke fromSDIFCode(short stroke) {
        if (stroke == 5) { return Medley; }    
        else if (stroke == 6) { return Free; }    
        for (Stroke s : Stroke.values()) {
            if (s.SDIFCode == stroke) { return s; }
        }
        // default to just being safe
        return Free;
    }
    
    /**
     * Free in a relay and Medley as an individual event get their own names, matching the SDIF
     * codes 6 and 5.
     */
    public String getStrokeName(boolean isRelay) {
        return (isRelay && this == Free) ? tr("Free Relay").getTranslation() 
                : (!isRelay && this == Medley) ? tr("Individual Medley").getTranslation() :  localizedName();
    }

	/*
	 * Individual Medley is organized   Fly Back Breast Free
	 * Relay is organized as 			Back Breast Fly Free
	 */
    public Stroke strokeForRelayLeg(int relayLeg, boolean individual) { // relay leg 0-based
		// relay legs are zero indexed
		return (this == Medley) && (relayLeg <= 3) ? (individual ? individualMap[relayLeg] : relayTeamMap[relayLeg]) : this;
    }
}
