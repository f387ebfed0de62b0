/*
 * Billing frequency for a charge, stored as integer codes with a translatable label; the only
 * choices are monthly and yearly.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;
import com.elrafen.i18n.Translation;

public enum ChargeFrequency implements DBEnumeration<ChargeFrequency>{

	Monthly(10, DBEnumerationHelper.tr("Charge Monthly")),
	Yearly(30, DBEnumerationHelper.tr("Charge Annually"));
	
	private static final I18Nbase I = I18NBaseFactory.getI18N();

	
	private int code;
	public int toCode(){ return code; }

	private final Translation translation;
	ChargeFrequency(int code, Translation t){
		this.code = code;
		this.translation = t;
	}

	/**
	 * Scans both constants in turn; an unmatched code, such as 20, defaults to Monthly.
	 */
	public static ChargeFrequency fromCode(int code) {
		for(ChargeFrequency cf : values())
			if(cf.toCode() == code)
				return cf;
		return ChargeFrequency.Monthly;
	}

	/**
	 * The label text comes from the Translation captured at construction.
	 */
	public String localizedName(){
		return translation.getTranslation();
	}

	public ChargeFrequency lookup(int code) {
		return fromCode(code);
	}
}
