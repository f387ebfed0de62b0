/*
 * Maps payment methods to string codes and display descriptions, and toString returns the
 * description.
 */
package com.elrafen.constants;

public enum PaymentMethod {
	CreditCard("10", "Credit Card")
	, Check("20", "Check")
	, ACH("30", "ACH")
	, ManualACH("40", "Manual ACH")
	;

	private String code;
	private String description;
	PaymentMethod(String code, String descr) {
		this.code=code;
		description = descr;
	}
	/**
	 * Compares each stored code with equals, so an unmatched code and a null argument both fall
	 * through to Check.
	 */
	public static PaymentMethod fromCode(String c) {
		for (PaymentMethod t : values())
			if (t.code.equals(c))
				return t;
		//default
		return Check;
	}
	public String toCode() {
		return code;
	}
	
	public String toString() {
		return description;
	}
	
	/**
	 * Leaves out ManualACH and builds a new array on each call.
	 */
	public static PaymentMethod[] UserVisiblePaymentMethod() {
		PaymentMethod[] values = { CreditCard, ACH, Check };
		return values;
	}
}
