/*
 * Enumerates sporting organizations, each pairing a stored integer code with a country. fromCode
 * turns a stored code back into a constant, and localizedName gives a display name through the
 * shared translator.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum Organization implements DBEnumeration<Organization> {
    /**
     * Code 0 is the fallback that fromCode returns when no constant matches.
     */
    None(0, Country.USA),
    USMasters(1, Country.USA),
    USTriathlon(2, Country.USA),
    USSwimming(3, Country.USA),
    JujitsuAmerica(4, Country.USA),
    USRec(5, Country.USA),
    CanadianSwimming(6, Country.Canada),
    AustraliaSwimming(8, Country.Australia),
	FrenchSwimming(9, Country.France);
    
    private int code;
    private Country country;
    
    private static final I18Nbase I = I18NBaseFactory.getI18N(); 
    
    private Organization(int code, Country c) { 
        this.code = code; this.country = c;
    }
    
    public int toCode() {
        return this.code;
    }

    /**
     * Scans every constant in turn. A code no constant uses, such as 7, yields None rather than
     * null, so callers cannot tell an unknown code from a stored 0.
     */
    public static Organization fromCode(int code) {
        for (Organization org : Organization.values()) {
            if (org.code == code) { return org; }
        }
        return Organization.None;
    }
    
    @Override
    public String localizedName() {
        switch (this) {
        case None: return I.tr("None");
        case USMasters: return I.tr("US Masters Swimming");
        case USTriathlon: return I.tr("US Triathlon");
        case USSwimming: return I.tr("USA Swimming");
        case JujitsuAmerica: return I.tr("Jujitsu America");
        case USRec: return I.tr("US Recreational Swimming");
        case CanadianSwimming: return I.tr("Canadian Swimming");
        case AustraliaSwimming: return I.tr("Australia Swimming");
        case FrenchSwimming: return I.tr("French Swimming");
        default: return I.tr("Unknown");
        }
    }

    @Override
    public Organization lookup(int code) {
        return Organization.fromCode(code);
    }
}
