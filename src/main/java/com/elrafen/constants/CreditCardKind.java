/*
 * Card brands stored as integer codes, each with a translatable display label.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;
import com.elrafen.i18n.Translation;

public enum CreditCardKind implements DBEnumeration<CreditCardKind>{

	/**
	 * fromCode matches these codes exactly, so changing one changes how existing values are read.
	 */
	Visa(10, DBEnumerationHelper.tr("Visa")),
	Mastercard(20, DBEnumerationHelper.tr("Mastercard")),
	Discover(30, DBEnumerationHelper.tr("Discover")),
	Amex(40, DBEnumerationHelper.tr("American Express"));

	private static final I18Nbase I = I18NBaseFactory.getI18N();

	private int code;
	private final Translation translation;
	CreditCardKind(int code, Translation t){
		this.code = code;
		this.translation = t;
	}
	public int toCode(){ return code; }
	/**
	 * Codes other than 10, 20, 30 and 40 fall back to Visa through DBEnumerationHelper.fromCode;
	 * for example, 25 gives Visa.
	 */
	public static CreditCardKind fromCode(int code) { return DBEnumerationHelper.fromCode(values(), code, Visa); }
	public String localizedName(){ return this.translation.getTranslation(); }
	public CreditCardKind lookup(int code){ return fromCode(code); }
}
