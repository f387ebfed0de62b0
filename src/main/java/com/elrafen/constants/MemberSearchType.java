/*
 * Member-search participation flag stored as a bit: OptOut sets bit 1 and Participate is 0.
 * fromCode maps codes back through BitPatternHelper with Participate as the default value, and
 * setBits and clearBits edit an existing int through the same helper.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

public enum MemberSearchType implements DBEnumeration<MemberSearchType>, BitPattern {
	OptOut(1, I18NBaseFactory.I.tr("Do not participate")), Participate(0, I18NBaseFactory.I.tr("Participate"));
	private int code;
	private String label;
	MemberSearchType(int code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public int toCode() {
		return code;
	}

	@Override
	public String localizedName() {
		// The label was already translated when the constant was built; this passes it through tr
		// again at call time.
		return I18NBaseFactory.I.tr(label);
	}

	@Override
	public MemberSearchType lookup(int code) {
		return fromCode(code);
	}


	public static MemberSearchType fromCode(int code) {
		return BitPatternHelper.fromCode(values(), code, Participate);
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
