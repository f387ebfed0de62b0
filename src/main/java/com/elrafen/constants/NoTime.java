/*
 * Results for a swim entry that has no time, each with a short DB code, an SDIF code and a
 * Translation that is resolved only when getI18NName or localizedName is called.
 */
package com.elrafen.constants;

import com.elrafen.i18n.Translation;

public enum NoTime implements DBEnumeration<NoTime> {
	UNSET(0, DBEnumerationHelper.tr("")),
	DNS(1, DBEnumerationHelper.trc("Did not swim", "DNS")),
	DQ(2, DBEnumerationHelper.trc("Disqualified", "DQ")),
	NT(3, DBEnumerationHelper.trc("No Time", "NT")),
	SCR(4, DBEnumerationHelper.trc("Scratch", "SCR")),
	NS(5, DBEnumerationHelper.trc("No show", "NS"));
	
	short tucode;
	private final Translation translation;
	
	NoTime(int code, Translation name) {
		this.tucode = (short) code;
		translation = name;
	}
	
	/**
	 * Compares against the constant name, since toString is not overridden, and ignores case. "dq"
	 * gives DQ, and any unmatched text gives NT.
	 */
	public static NoTime fromShortName(String name) {
		for (NoTime t : NoTime.values()) {
			if (t.toString().equalsIgnoreCase(name)) {				
				return t;
			}
		}
		return NoTime.NT;
	}
	
	public static NoTime fromTUCode(int code) {
		for (NoTime nt : NoTime.values()) {
			// The int is narrowed to a short first, so 65537 becomes 1 and matches DNS. Unmatched
			// codes give UNSET.
			if (nt.tucode == (short) code) {
				return nt;
			}
		}
		return NoTime.UNSET;
	}
	
	public short toTUCode() {
		return tucode;
	}
	
	public int toSdifCode() {
		switch(this) {
		case DNS:
			return -3;
		case DQ:
			return -4;
		case NT:
			return -1;
		case SCR:
			return -5;
		case NS:
			return -2;
		// UNSET is the only constant that reaches this default, and it gives 0.
		default:
			return 0;
		}
	}
	
	public String getI18NName() {
		return translation.getTranslation();
	}

	@Override
	public int toCode() {
		return tucode;
	}

	@Override
	public String localizedName() {
		return getI18NName();
	}

	@Override
	public NoTime lookup(int code) {
		// Uses the same UNSET fallback as fromTUCode but compares the int without narrowing it.
		return DBEnumerationHelper.fromCode(values(), code, UNSET);
	}
}
