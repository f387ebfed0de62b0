/*
 * Page identifiers with int codes 0 and 1, each with a description translated once when the enum
 * initializes. fromCode and lookup map codes back to pages and default to AmaAccountSearch.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

/**
 * Enumeration of pages.
 */
public enum GaPages implements DBEnumeration<GaPages> {
	AmaAccountSearch(0, I18NBaseFactory.I.tr("Ama Account Search")),
	AmaMemberSearch(1, I18NBaseFactory.I.tr("Ama Member Search"));

	private int code;
	private String description;

	GaPages(int code, String descr) {
		this.code = code;
		this.description = descr;
	}

	public static GaPages fromCode(int c) {
		for (GaPages p : values()) {
			if (p.code == c) return p;
		}
		// Any code other than 0 or 1 resolves to AmaAccountSearch rather than null.
		return AmaAccountSearch;
	}

	@Override
	public int toCode() {
		return code;
	}

	@Override
	public GaPages lookup(int code) {
		return fromCode(code);
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public String localizedName() {
		// Runs the description, which is already translated, through tr again at call time.
		// toString returns it as stored.
		return I18NBaseFactory.I.tr(description);
	}
}
