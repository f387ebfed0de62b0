/*
 * Lesson access levels, each stored as a single bit from 0x010000 to 0x040000, with 0 meaning no
 * access. setBits, clearBits and fromCode hand the work to BitPatternHelper. Labels are translated
 * when the enum initializes and again in localizedName.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

/**
 * A mapping of the lesson admin types to their bits.
 * This enum helps us readably manipulate the bits for a GearAdmin.
 *
 */
public enum LessonAdminType implements DBEnumeration<LessonAdminType>, BitPattern {
	/**
	 * NoAccess carries no bits, and it is the default value passed to BitPatternHelper.fromCode.
	 */
	NoAccess(0x0, 							I18NBaseFactory.I.tr("No Access")),
	FullAccess(0x010000, 					I18NBaseFactory.I.tr("Full Access")),
	IntermediateAccess(0x040000, 				I18NBaseFactory.I.tr("Intermediate Access")),
	/**
	 * The declaration order (Full, Intermediate, Limited) differs from the bit order (0x010000,
	 * 0x040000, 0x020000), and values() hands BitPatternHelper the declaration order.
	 */
	LimitedAccess(0x020000, 				    I18NBaseFactory.I.tr("Limited Access")),
	;        

    private int code;
    private String label;

    LessonAdminType(int code, String label) {
        this.code = code;
        this.label = label;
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
    public int toCode() {
        return code;
    }

    public static LessonAdminType fromCode(int code) {
        return BitPatternHelper.fromCode(values(), code, NoAccess);
    }

	@Override
    public String localizedName() { return I18NBaseFactory.I.tr(label); }

	@Override
	public int bits() {
		return code;
	}

	@Override
	public LessonAdminType lookup(int code) {
		return fromCode(code);
	}
}
