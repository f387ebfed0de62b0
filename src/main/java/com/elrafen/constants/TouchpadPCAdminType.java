/*
 * A touchpad PC admin flag held at bit 23 (8388608) of an integer. Decoding, setting and clearing
 * are delegated to the bit pattern helper, and codes that match no constant decode as NotAnAdmin.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

public enum TouchpadPCAdminType implements DBEnumeration<TouchpadPCAdminType>, BitPattern {
    /**
     * Has no bits set, and is the default passed to the helper in fromCode.
     */
    NotAnAdmin(0, I18NBaseFactory.I.tr("Not an Admin")),

    Admin(1<<23, I18NBaseFactory.I.tr("Admin"));
    
    private int code;
    private String label;
    private TouchpadPCAdminType (int code, String label) { this.code = code; this.label = label; }

    @Override
    public int toCode() { return code; }
    
    @Override
	public String localizedName() { return I18NBaseFactory.I.tr(label); }
    
    @Override
    public TouchpadPCAdminType lookup(int code) { return fromCode(code); }
    
    public static TouchpadPCAdminType fromCode(int code) {
        return BitPatternHelper.fromCode(values(), code, NotAnAdmin);
    }

    /**
     * Gives the helper every constant along with this one, while clearBits passes only this one.
     */
    @Override public int setBits(int existingNumber) {
        return BitPatternHelper.setBits(values(), this, existingNumber);
    }

    @Override
    public int clearBits(int existingNumber) {
        return BitPatternHelper.clearBits(this, existingNumber);
    }

    @Override
    public int bits() { return code; }
}
