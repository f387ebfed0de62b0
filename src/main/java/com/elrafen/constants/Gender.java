/*
 * Gender values, each with three int codes (a stored short code, a system code and an alternate
 * code) and with adult, minor and full names translated once when the enum initializes. fromTUCode
 * and lookup read stored codes and fall back to Mixed. toGender accepts any of the three codes and
 * returns null, logging an error, when none matches. toAgeAppropriateString builds its translated
 * labels fresh on each call.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the gender field on Person with an int code for various other things we have encoding Gender
 */
public enum Gender implements DBEnumeration<Gender> {
    /**
     * Male's codes are 1/1/1 and Female's are 2/2/0, so toGender(0) resolves to Female through its
     * alternate code.
     */
    Male(1, 1, 1, "M", I18NBaseFactory.getI18N().trc("abbreviation for male", "M"),
            I18NBaseFactory.getI18N().trc("abbreviation for boy", "B"),       I18NBaseFactory.getI18N().tr("Male")),
    Female(2, 2, 0, "F", I18NBaseFactory.getI18N().trc("abbreviation for female", "F"),
            I18NBaseFactory.getI18N().trc("abbreviation for girl", "G"),     I18NBaseFactory.getI18N().tr("Female")),
    /**
     * Mixed uses stored code 4 but 3 for both its system and alternate codes, so toGender accepts
     * 3 or 4 for it. Its full name is "Unknown".
     */
    Mixed(4, 3, 3, "X", I18NBaseFactory.getI18N().trc("abbreviation for both genders", "X"),
            I18NBaseFactory.getI18N().trc("abbreviation for both genders", "X"), I18NBaseFactory.getI18N().tr("Unknown"));

	private static final Logger log = Logger.getLogger(Gender.class.getSimpleName());

    /**
     * Held as a short because toTUCode and fromTUCode exchange short values; the constructor
     * narrows the int argument.
     */
    private short code;
    private String shortName;
    // Besides the DB code, each gender has a system code and an alternate code; lookups accept any of the three.
    private int altCode;

    private int sysCode;

    /**
     * Translated once during enum initialization, so it reflects the I18N instance active at that
     * time. toString returns it.
     */
    private String localizedAdultAbbreviation;

    private String localizedMinorAbbreviation;

    private String fullName;

    Gender(int code, int sysCode, int altCode, String shortName, String adult_i18nabbv, String minor_i18nabbv, String fname) {
        this.code = ((short) code);
        this.shortName = shortName;
		this.altCode = altCode;
		this.sysCode = sysCode;
        this.localizedAdultAbbreviation = adult_i18nabbv;
        this.localizedMinorAbbreviation = minor_i18nabbv;
        this.fullName = fname;
    }

    /**
     * Upper-cases the input first. "m" or "b" gives Male, "f", "w" or "g" gives Female, and every
     * other string, including "X", gives Mixed.
     */
    public static Gender fromShortName(String nm) {
        final String s = nm.toUpperCase();
        if (s.equals("M") || s.equals("B")) {
            return Male;
        }
        if (s.equals("F") || s.equals("W") || s.equals("G")) {
            return Female;
        }
        return Mixed;
    }

    public String toShortName() {
        return shortName;
    }

    @Override
    public String localizedName() {
        return fullName;
    }

    public short toTUCode() {
        return code;
    }

	public int getSysCode() {
		return sysCode;
	}

	public int getAltCode() {
		return altCode;
	}

    /**
     * Only the stored code is compared. Unmatched values, such as 3, give Mixed.
     */
    public static Gender fromTUCode(Short gender) {
        for (Gender g : Gender.values()) {
            if (g.code == gender.shortValue()) {
                return g;
            }
        }
        return Mixed;
    }

	/**
	 * Lookup the gender that matches the provided code.
	 */
	public static Gender toGender(int code) {
		Gender g = null;
		for (Gender s: Gender.values()) {
			// Constants are checked in declaration order, so a number shared between constants
			// would resolve to the earliest one. The current codes do not overlap.
			if (s.code == code || s.sysCode == code || s.altCode == code) {
				g = s; break;
			}
		}
		// Callers get null here, not a default, so they must handle a missing value.
		if (g == null) {
			log.log(Level.SEVERE, "Invalid gender code " + code);
		}
		return g;
	}

	@Override
	public String toString() {
		return localizedAdultAbbreviation;
	}

	public String toLocalizedAdultAbbreviation() {
		return localizedAdultAbbreviation;
	}

	public String toStringForMinor() {
		return localizedMinorAbbreviation;
	}

	/**
	 * The most detailed way to get the localized string based on the gender.
	 * @param capitalized true if it wants to capitalize the first letter
	 * @param isMinor true if it is minor
	 * @param plural true if the gender name is plural
	 * @param possessive true if the gender gets the possessive form
	 * @return the localized gender string
	 */
	public String toAgeAppropriateString(boolean capitalized, boolean isMinor, boolean plural, boolean possessive) {
		I18Nbase i18n = I18NBaseFactory.getI18N();
		String[] maleValues = {i18n.trc("capitalized male adult (gender)", "Male"),i18n.trc("capitalized male adult, possessive", "Man's"),
			i18n.trc("capitalized male adult, plural", "Men"),i18n.trc("capitalized male adult, plural possessive", "Men's"),
			i18n.trc("capitalized male minor (gender)", "Boy"),i18n.trc("capitalized male minor, possessive", "Boy's"),
			i18n.trc("capitalized male minor, plural", "Boys"),i18n.trc("capitalized male minor, plural possessive", "Boys'"),
		};
		String[] femaleValues = {i18n.trc("capitalized female adult (gender)", "Female"),i18n.trc("capitalized female adult, possessive", "Woman's"),
			i18n.trc("capitalized female adult, plural", "Women"),i18n.trc("capitalized female adult, plural possessive", "Women's"),
			i18n.trc("capitalized female minor (gender)", "Girl"),i18n.trc("capitalized female minor, possessive", "Girl's"),
			i18n.trc("capitalized female minor, plural", "Girls"),i18n.trc("capitalized female minor, plural possessive", "Girls'"),
		};
		
		String[] XValues =  {i18n.trc("capitalized both genders adult ", "Male and Female"),i18n.trc("capitalized both genders adult, possessive", "Man's and Woman's"),
			i18n.trc("capitalized both genders adult, plural", "Men and Women"),i18n.trc("capitalized both genders adult, plural possessive", "Men's and Women's"),
			i18n.trc("capitalized both genders minor (gender)", "Boy and Girl"),i18n.trc("capitalized both genders minor, possessive", "Boy's and Girl's"),
			i18n.trc("capitalized both genders minor, plural", "Boys and Girls"),i18n.trc("capitalized both genders minor, plural possessive", "Boys' and Girls'"),
		};
		
		// Packs the three flags into an index from 0 to 7 that matches each array's order: minor
		// adds 4, plural adds 2 and possessive adds 1. For example, a minor that is plural and not
		// possessive gives 6, which is "Boys", "Girls" or "Boys and Girls".
		int selector = (isMinor?4:0) + (plural?2:0) + (possessive?1:0) ;
		switch(this) {
		case Male:
			// Lower-casing runs on the translated text using the default locale.
			return capitalized ? maleValues[selector] : maleValues[selector].toLowerCase();
		case Female:
			return capitalized ? femaleValues[selector] : femaleValues[selector].toLowerCase();
		}
		// Mixed is the only constant that reaches this line.
		return capitalized ? XValues[selector] : XValues[selector].toLowerCase();
	}
	
	public boolean isMale() {
		if (this == Gender.Male)
			return true;
		return false;
	}
	
	public boolean isFemale() {
		if (this == Gender.Female)
			return true;
		return false;
	}

	@Override
	public int toCode() {
		return toTUCode();
	}

	@Override
	public Gender lookup(int code) {
		// Narrows the int to a short and checks only the stored code, falling back to Mixed.
		// Unlike toGender, it never returns null and ignores the system and alternate codes.
		return fromTUCode((short) code);
	}
}
