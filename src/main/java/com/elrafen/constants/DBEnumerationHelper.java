/*
 * Shared helpers for DBEnumeration types: a linear code lookup with a fallback chosen by the
 * caller, and Translation factories that wait to do the I18N lookup until getTranslation is
 * called.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.Translation;

public class DBEnumerationHelper {
	/**
	 * Returns the first value whose toCode equals code, so duplicate codes resolve to the earlier
	 * array entry. With no match, deflt is returned as given, even if it is null.
	 */
	public static final <T extends DBEnumeration<?>> T fromCode(T[] values, int code, T deflt) {
		for (T value : values) {
			if (value.toCode() == code) {
				return value;
			}
		}
		return deflt;
	}

	/**
	 * The string is looked up on every getTranslation call, so the text follows the I18N instance
	 * the factory returns at that moment, not the one present when the Translation was made.
	 */
	public static final Translation tr(final String s) {
		return new Translation(){
			@Override
			public String getTranslation() {
				return I18NBaseFactory.getI18N().tr(s);
			}
		};
	}

	public static final Translation trc(final String c, final String s) {
		return new Translation(){
			@Override
			public String getTranslation() {
				return I18NBaseFactory.getI18N().trc(c,s);
			}
		};
	}


}
