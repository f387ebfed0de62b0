/*
 * Ethnicities held as single-bit flags in one integer, each mapped to a one-letter USA code. The
 * bitset helper converts selections to and from the integer, and localizedName gives the
 * translated label.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.util.Set;

public enum USARegistrationEthnicity implements DBEnumeratedBitset<USARegistrationEthnicity> {
    African(1<<0, "Q"),
	Asian(1<<1, "R"), 
	Caucasian(1<<2, "S"), 
	Hispanic(1<<3, "T"), 
	NativeAmerican(1<<4, "U"),
    /**
     * NativeHawaiian takes bit 6 (64) while Other takes bit 5 (32), so declaration order, which
     * values() follows, is not bit order.
     */
    NativeHawaiian(1<<6, "W"),
    Other(1<<5, "V");

	public final String usaCode;
	public final int code;
    private USARegistrationEthnicity(int dbCode, String usaCode) { this.code = dbCode; this.usaCode = usaCode; }
    
    public int getBit() { return code; }
    public String getUSACode() { return usaCode; } 

	private static final I18Nbase I = I18NBaseFactory.getI18N();
    public String localizedName() { 
    	switch (this) {
			case African: return I.tr("Black or African American");
			case Asian: return I.tr("Asian");
			case Caucasian: return I.tr("White");
			case Hispanic: return I.tr("Hispanic or Latino");
			case NativeAmerican: return I.tr("American Indian & Alaska Native");
			case NativeHawaiian: return I.tr("Native Hawaiian & Other Pacific Islander");
			// The default falls through into Other, so any constant without its own case reads as
			// "Some Other Race".
			default:
			case Other: return I.tr("Some Other Race");
		}
    }
    
    public USARegistrationEthnicity lookupBit(int code) { 
        // There is no zero-bit constant here, so Other, not an empty value, is the fallback passed
        // to the helper.
        return EnumBitset.lookup(code, values(), Other); 
    }
    
    public static int toCode(Set<USARegistrationEthnicity> selection) {
        return EnumBitset.toCode(selection);
    }

    public static Set<USARegistrationEthnicity> fromCode(int n) {
        return EnumBitset.fromCode(n, USARegistrationEthnicity.values());
    }
}
