/*
 * Round types for events, stored as short codes and exchanged as one-letter names. Both parsers
 * log a severe message and return Prelim on unknown input.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.util.logging.Logger;

public enum Progression {
	None(0),
	Prelim(1),
	Finals(2);
	
	private short code;

	private static I18Nbase I = I18NBaseFactory.getI18N();

	private final static Logger log = Logger.getLogger(Progression.class.getSimpleName());
	
	/**
	 * Narrows the code to short; the codes 0 to 2 fit.
	 */
	private Progression(int c) { code = (short)c; }
	
	public short toTUCode() { return code; }
	
	public static Progression fromTUCode(short code) {
		for (Progression s : Progression.values()) {
			if (s.toTUCode() == code) { return s; }
		}
		// An unknown code such as 3 falls back to Prelim, not None.
		log.severe("Conversion of progression code: " + code + " is invalid. Returning Prelim.");
		return Progression.Prelim;
	}

	/**
	 * Matching ignores case, so "f" gives Finals. A null argument throws NullPointerException from
	 * equalsIgnoreCase.
	 */
	public static Progression fromTUShortName(String nm) {
		if (nm.equalsIgnoreCase("F")) { return Progression.Finals; }
		else if (nm.equalsIgnoreCase("P")) { return Progression.Prelim; }
		else if (nm.equalsIgnoreCase("N")) { return Progression.None; }
		else {
			log.severe("Conversion of progression code: " + nm + " is invalid. Returning Prelim.");
			return Progression.Prelim;
		}
	}
	
	public String shortName() {
		switch (this) {
			// fromTUShortName parses only the fixed letters, so a translation that changes them
			// would not read back through that method.
			case None: return I.trc("Short name for None", "N");// i18n already
			case Prelim: return I.trc("Short name for Preliminary", "P");// i18n already
			case Finals: return I.trc("Short name for Finals", "F");// i18n already
			default: return I.trc("Short name for unknown", "?");
		}
	}
}
