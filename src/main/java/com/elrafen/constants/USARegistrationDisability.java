/*
 * Disabilities held as single-bit flags in one integer, each mapped to a one-letter USA code. The
 * bitset helper converts a set of constants to and from that integer, and localizedName gives the
 * translated display text.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.util.Set;

public enum USARegistrationDisability implements DBEnumeratedBitset<USARegistrationDisability> {
    /**
     * Has no bit and an empty USA code, and is the fallback that lookupBit passes to the helper.
     */
    None(0, ""), 
    /**
     * The bits are 1, 2, 4 and 8 for Blind, Deaf, Physical and Cognitive, so no two constants
     * share a bit.
     */
    Blind(1 << 0, "A"), 
    Deaf(1 << 1, "B"),
    Physical(1 << 2, "C"),
    Cognitive(1 << 3, "D");

    public final int bit;
    public final String usaCode;
    private USARegistrationDisability(int dbCode, String usaCode) { this.bit = dbCode; this.usaCode = usaCode; }
    
    public int getBit() { return bit; }
    public String getUSACode() { return usaCode; }
    
	private static final I18Nbase I = I18NBaseFactory.getI18N();
    public String localizedName() {
    	switch (this) {
			// The default is reached only by None here, and returns an empty string without
			// translation.
			default: return "";
			case Blind: return I.tr("Legally Blind or Visually Impaired");
			case Deaf: return I.tr("Deaf or Hard of Hearing");
			case Physical: return I.tr("Physical Disability such as amputation, cerebral palsy, dwarfism, spinal injury, mobility impairment");
			case Cognitive: return I.tr("Cognitive Disability such as severe learning disorder, autism");
    	}
    }
    
    /**
     * Ignores the receiver apart from calling the helper, so any constant can decode a bit.
     */
    public USARegistrationDisability lookupBit(int bit) { 
        return EnumBitset.lookup(bit, values(), None); 
    }

    public static int toCode(Set<USARegistrationDisability> values) {
        return EnumBitset.toCode(values);
    }

    public static Set<USARegistrationDisability> fromCode(int n) {
        return EnumBitset.fromCode(n, USARegistrationDisability.values());
    }
    
    
}
