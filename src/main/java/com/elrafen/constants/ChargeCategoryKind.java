/*
 * Whether a charge category is a normal charge or discount or a donation, stored as integer codes
 * with translatable labels.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;
import com.elrafen.i18n.Translation;

public enum ChargeCategoryKind implements DBEnumeration<ChargeCategoryKind>{

	Charge(10, DBEnumerationHelper.tr("Normal Charge/Discount")),
	Donation(20, DBEnumerationHelper.tr("Donation"));

	private static final I18Nbase I = I18NBaseFactory.getI18N();

	private int code;
	private final Translation translation;
	ChargeCategoryKind(int code, Translation t){
		this.code = code;
		this.translation = t;
	}
	public int toCode(){ return code; }
	/**
	 * Codes other than 10 and 20 read as Charge, so an unknown value is never treated as a
	 * donation.
	 */
	public static ChargeCategoryKind fromCode(int code) { return DBEnumerationHelper.fromCode(values(), code, Charge); }
	public String localizedName(){ return this.translation.getTranslation(); }
	public ChargeCategoryKind lookup(int code){ return fromCode(code); }
}
