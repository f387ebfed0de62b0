/*
 * Rules for the gender mix of a relay, with codes 10 and 20. Both fromCode overloads fall back to
 * AnyCombo.
 */
package com.elrafen.constants;

public enum MixedRelayType {
	TwoMaleTwoFemale(10), 
	AnyCombo(20);
	
	private int code;
	
	MixedRelayType(int c) {
		this.code = c;
	}
	
	public int toCode() {
		return code;
	}
	
	public static MixedRelayType fromCode(String c) {
		MixedRelayType t;
		// Any parse failure, such as null or "abc", also gives AnyCombo, while "10" gives
		// TwoMaleTwoFemale.
		try {
			t = fromCode(Integer.parseInt(c));
		} catch (Exception e) {
			t = AnyCombo;
		}

		return t;
	}
	
	public static MixedRelayType fromCode(int c) {
		for (MixedRelayType t : values()) {
			if (t.toCode() == c) {
				return t;
			}
		}
		return AnyCombo;
	}
}
