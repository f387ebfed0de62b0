/*
 * Email delivery outcomes with int codes 0 to 9 and English meanings that are translated on each
 * toString call. fromCode maps stored codes back, fromName maps exact constant names back, and
 * both fall back to Unknown.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.io.Serializable;

/**
 * Holder for the different results of an email message.
 *
 *
 */
public enum MessageResultType implements Serializable {
	Unknown(0, "Unknown"),
	Opened(1, "Mail Opened"),
	BouncedStart(2, "Recipient Not Found"),
	/**
	 * Codes 2 and 3 share one meaning, as do codes 8 and 9, so the toString text does not identify
	 * a constant. Use getCode or name for round trips.
	 */
	BouncedRecipient(3, "Recipient Not Found"),
	BouncedHost(4, "Host Not Found"),
	BouncedSpam(5, "SPAM Block"),
	BouncedStorage(6, "Storage Exceeded"),
	BouncedFailedToSend(7, "Failed to Send"),
	BouncedOthers(8, "Bounced"),
	BouncedEnd(9, "Bounced");

	private static final I18Nbase I = I18NBaseFactory.getI18N();
	private int code;
	private String meaning;


	MessageResultType(int code, String meaning) {
		// Lists the meanings as literal translation calls so they get registered for translation.
		I18Nbase I = I18NBaseFactory.getI18N();

		I.tr("Unknown");
		I.tr("Mail Opened");
		I.tr("Recipient Not Found");
		I.tr("Host Not Found");
		I.tr("SPAM Block");
		I.tr("Storage Exceeded");
		I.tr("Failed to Send");
		I.tr("Bounced");
		this.code = code;
		this.meaning = meaning;
	}

	public static MessageResultType fromCode(int c) {
		for (MessageResultType t : values()) {
			if (t.code == c) {
				return t;
			}
		}
		return Unknown;
	}

	public static MessageResultType fromName(String nm) {
		for (MessageResultType t : values()) {
			// Matching is exact and case-sensitive, so null or "opened" both give Unknown.
			if (t.name().equals(nm)) {
				return t;
			}
		}
		return Unknown;
	}

	@Override
	public String toString() {
		return I.tr(meaning);
	}
	
	public int getCode(){
		return this.code;
	}
}
