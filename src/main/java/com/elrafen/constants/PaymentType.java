/*
 * Lists payment types with integer database codes and labels that are translated once, when the
 * constants are constructed. toString returns that stored label.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

public enum PaymentType {
	CC(10, I18NBaseFactory.getI18N().tr("CC")),
	OFFLINE_CC(15, I18NBaseFactory.getI18N().tr("Offline CC")),
	CHECK(20, I18NBaseFactory.getI18N().tr("Check")),    
	eCHECK(30, I18NBaseFactory.getI18N().tr("E-Check")),
	CASH(40, I18NBaseFactory.getI18N().tr("Cash")),
	REFUND(70, I18NBaseFactory.getI18N().tr("Refund")),
	CREDIT(80, I18NBaseFactory.getI18N().tr("Credit")),
	COUNTRY_CLUB_ACCOUNT(85, I18NBaseFactory.getI18N().tr("Country Club Account")),
	OTHER(90, I18NBaseFactory.getI18N().tr("Other"));

	private int dbcode;
	private String text;
	PaymentType(int code, String txt) {
		dbcode = code;
		text = txt;
	}
	public int toDbCode() {
		return dbcode;
	}
	/**
	 * Returns null, not a default, when no constant has the code. For example, 50 falls between
	 * CASH at 40 and REFUND at 70 and yields null. values() is called again on each pass, cloning
	 * the array each time.
	 */
	public static PaymentType fromDbCode(int code) {
		PaymentType result = null;
		for (int idx=0; idx<values().length; idx++) {
			if (values()[idx].dbcode == code)	{
				result = values()[idx];
				break;
			};
		}
		return result;
	}
	public String toString() {
		return text;
	}
}
