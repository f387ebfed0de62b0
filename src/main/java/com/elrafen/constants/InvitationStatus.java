package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.util.logging.Logger;

/**
 * Status codes for coach invites.  Should never change these int codes.
 */
public enum InvitationStatus {
	/**
	 * Labels are English keys translated on each toString call.
	 */
	Sent(1, "No Response"), Accepted(2, "Accepted"), Declined(3, "Declined");
	private short code;
	private String localizedName;

	private InvitationStatus(int c, String localizedLabel) {
		this.code = (short) c;
		this.localizedName = localizedLabel;
	}

	public short toTUCode() {
		return code;
	}

	public static InvitationStatus fromTUCode(short code) {
		for (InvitationStatus status : values()) {
			if (status.toTUCode() == code) {
				return status;
			}
		}
		// log is declared after this method; it is initialized when the class loads, before any
		// call here.
		log.severe("Conversion of invitation status code: " + code + " is invalid. Returning Sent.");
		return Sent;
	}

	@Override
	public String toString() {
		return I.tr(localizedName);
	}

	/**
	 * Declared before the static block below, as static initializers run in source order and that
	 * block uses it.
	 */
	private static final I18Nbase I = I18NBaseFactory.getI18N();

	/*
	 * Lists the English labels as literal translation calls so they get registered for translation.
	 */
	static {
		I.tr("No Response");
		I.tr("Accepted");
		I.tr("Declined");
	}

	private static final Logger log = Logger.getLogger(InvitationStatus.class.getSimpleName());
}
