/*
 * Countries stored as integer codes, with lookup from a code and a translated display name.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

        public enum Country implements DBEnumeration<Country> {
                Unknown(0),
                USA(1),
                Australia(2),
                UK(3),
                Canada(4),
                France(5);

                /**
                 * Used only inside localizedName, since enum static fields are set after the
                 * constants are built.
                 */
                private static final I18Nbase I = I18NBaseFactory.getI18N();
                private int code;
                Country(int c) {
                        code = c;
                }

                @Override
                public int toCode() {
                        return code;
                }

                /**
                 * Instance form of fromCode, for callers that hold a constant rather than the enum
                 * type.
                 */
                public Country lookup(int code) {
                	return fromCode(code);
                }
                
                public static Country fromCode(int code) {
                    for(Country t : values())
                        if (t.code == code)
                            return t;
                    // Unmatched codes, such as 6, map to Unknown, the constant for code 0.
                    return Country.Unknown;
                }

                @Override
                public String localizedName() {
                	switch(this){
                	case USA:
                		return I.tr("United States");
                	case Australia:
                		return I.tr("Australia");
                	case UK:
                		return I.tr("UK");
                	case Canada:
                		return I.tr("Canada");
                	case France:
                		return I.tr("France");
                	// Reached by Unknown, the one constant without its own case.
                	default:
                		return I.tr("Unknown");
                	}
                }
        }
