/*
 * Bank account choices for a charge category, stored as integer codes, each with a translatable
 * label.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;
import com.elrafen.i18n.Translation;

public enum ChargeCategoryBankId implements DBEnumeration<ChargeCategoryBankId>{

	/**
	 * Labels are built once, when the enum loads, by DBEnumerationHelper.tr and are resolved in
	 * localizedName.
	 */
	DefaultBank(0, DBEnumerationHelper.tr("Default Bank Account")),
	SecondaryBank(2, DBEnumerationHelper.tr("Secondary Bank Account"));

	private static final I18Nbase I = I18NBaseFactory.getI18N();

	private int code;
	private final Translation translation;
	ChargeCategoryBankId(int code, Translation t){
		this.code = code;
		this.translation = t;
	}
	public int toCode(){ return code; }
	/**
	 * Any code other than 0 or 2, such as 1, reads as DefaultBank.
	 */
	public static ChargeCategoryBankId fromCode(int code) { return DBEnumerationHelper.fromCode(values(), code, DefaultBank); }
	public String localizedName(){ return this.translation.getTranslation(); }
	public ChargeCategoryBankId lookup(int code){ return fromCode(code); }
}
