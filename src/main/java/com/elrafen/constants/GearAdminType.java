package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

/**
 * A mapping of the admin types of a GearAdmin to their bits.  This enum helps us readably
 * manipulate the bits for a GearAdmin.
 */
public enum GearAdminType implements DBEnumeration<GearAdminType>, BitPattern {
    /**
     * NotAnAdmin has no bits, so it is the fallback when the Admin bit is clear.
     */
    NotAnAdmin(0x0, I18NBaseFactory.I.tr("Not an Admin")),
    /**
     * Admin is a single flag in a shared int; other enums' bits may sit in the same field, so use
     * setBits/clearBits to change it.
     */
    Admin(0x1000000, I18NBaseFactory.I.tr("Admin"));

    private int code;
    private String label;

    GearAdminType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public int toCode() {
        return code;
    }

    @Override
    public String localizedName() { return I18NBaseFactory.I.tr(label); }

    public static GearAdminType fromCode(int code) {
        return BitPatternHelper.fromCode(values(), code, NotAnAdmin);
    }

    @Override
    public GearAdminType lookup(int code) {
        return fromCode(code);
    }

    @Override
    public int setBits(int existingNumber) {
        return BitPatternHelper.setBits(values(), this, existingNumber);
    }

    @Override
    public int clearBits(int existingNumber) {
        return BitPatternHelper.clearBits(this, existingNumber);
    }

	@Override
	public int bits() {
		return code;
	}
}
