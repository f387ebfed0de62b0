/*
 * Two help video kinds with codes 10 and 0. localizedName returns the constant name without
 * translation, and any code that matches neither, such as 5, resolves to Single.
 */
package com.elrafen.constants;

public enum HelpVideoType implements DBEnumeration<HelpVideoType> {
	Single(10), Playlist(0);
	private int code;
	
	HelpVideoType(int i) {
		this.code = i;
	}

	@Override
	public int toCode() {
		return code;
	}

	@Override
	public String localizedName() {
		return name();
	}

	@Override
	public HelpVideoType lookup(int code) {
		return fromCode(code);
	}

	public static HelpVideoType fromCode(int code) {
		for (HelpVideoType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		return Single;
	}
}
