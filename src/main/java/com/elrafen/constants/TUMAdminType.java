/*
 * Admin access levels held as single bits 20 to 22 of an integer, with NotAnAdmin as zero.
 * Decoding, setting and clearing are delegated to the bit pattern helper, which returns NotAnAdmin
 * when no constant matches a code.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

public enum TUMAdminType implements DBEnumeration<TUMAdminType>, BitPattern {
    NotAnAdmin(0, I18NBaseFactory.I.tr("None")), 
    
    /**
     * 1<<20 is 1048576, 1<<21 is 2097152 and 1<<22 is 4194304. None of these overlaps
     * TouchpadPCAdminType's bit 23.
     */
    FullAccess(1<<20, I18NBaseFactory.I.tr("Full Access")),
    LimitedAccess(1<<21, I18NBaseFactory.I.tr("Limited Access")),
    IntermediateAccess(1<<22, I18NBaseFactory.I.tr("Intermediate Access"));
    
    private int code;
    private String label;
    private TUMAdminType (int code, String label) { this.code = code; this.label = label; }

    public int toCode() { return this.code; }
    public String localizedName() { return I18NBaseFactory.I.tr(label); }
    
    public static TUMAdminType fromCode(int code) {
        return BitPatternHelper.fromCode(values(), code, NotAnAdmin);
    }
    
    /**
     * Gives the helper every constant along with this one, whereas clearBits passes only this one.
     */
    public int setBits(int existingNumber) {
        return BitPatternHelper.setBits(values(), this, existingNumber);
    }

    public int clearBits(int existingNumber) {
        return BitPatternHelper.clearBits(this, existingNumber);
    }

    public int bits() { return this.code; }
    
    @Override
    public TUMAdminType lookup(int code) {
        return fromCode(code);
    }
}
