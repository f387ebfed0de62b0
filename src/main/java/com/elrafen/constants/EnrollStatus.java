/*
 * Enrollment acceptance states, each with a stored short code and a one-letter short name.
 * fromTUCode maps stored codes back to a state, and longName translates the label on each call.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

/**
 * Acceptance status of an enrollment item.
 */
public enum EnrollStatus {
	NotAccepted((short) 0, "E"),
	Accepted((short) 10, "A"),
	Rejected((short) 99, "R")
		;

	private static final I18Nbase I = I18NBaseFactory.getI18N();
	short code;
	String shortName;

	EnrollStatus(short c, String sname) {
		code = c;
		shortName = sname;
	}

	public String shortName() {
		return shortName;
	}

	public short toTUCode() {
		return code;
	}

	public static EnrollStatus fromTUCode(short v) {
		for (EnrollStatus s : EnrollStatus.values()) {
			if (s.code == v) {
				return s;
			}
		}
		// Any code other than 0, 10 or 99 falls back to NotAccepted, the same state as code 0.
		return NotAccepted;
	}

	public String longName() {
		switch (this) {
			case Accepted:
				return I.tr("Accepted");
			case NotAccepted:
				return I.tr("Not Accepted");
			case Rejected:
				return I.tr("Rejected");
		}
		// Reached only if a constant has no case above; it returns the NotAccepted label.
		return I.tr("Not Accepted");
	}

}
