/*
 * Maps each card brand to a fixed int code in steps of ten, from 10 to 80, and back. fromTuCode
 * scans every constant and returns null when no code matches.
 */
package com.elrafen.constants;

public enum CreditCardType {
	Visa(10), MC(20), Discover(30), AmEx(40), DinnerClub(50), JCB(60), AustrialBank(70), CarteBlanche(80);
	private int tuCode;
	CreditCardType(int code) {
		this.tuCode = code;
	}
	
	public int toTuCode() {
		return tuCode;
	}
	
	public static CreditCardType fromTuCode(int code) {
		CreditCardType cct = null;
		for (CreditCardType t : CreditCardType.values()) {
			if (t.tuCode == code) {
				cct = t; break;
			}
		}
		return cct;
	}
}
