/*
 * Lists the progression kinds used here, taking the first three codes from Progression and fixing
 * the rest at 3, 4 and 5, and converts between these constants, their numeric codes, one-letter
 * names and localized labels.
 */
package com.elrafen.ondeck.db.properties;

import com.elrafen.constants.Progression;
import com.elrafen.db.I18N;

public enum ProgressionMobile
{
	None (Progression.None.toTUCode()),
	Prelim (Progression.Prelim.toTUCode()),
	Finals (Progression.Finals.toTUCode()),
	Trial (3),
	SwimOff (4),
    OnDeckTime (5);

	private short code;
	
	ProgressionMobile (int c)
	{
		code = (short)c;
	}
	
	public short getCode()
	{
		return code;
	}
	
	/**
	 * Scans the constants in declaration order for a matching code; an unknown code, e.g. 9, falls
	 * back to Prelim instead of failing.
	 */
	public static ProgressionMobile toProgression(short code)
	{
        for (ProgressionMobile t : ProgressionMobile.values())
        {
            if (t.getCode() == code)
                return t;
        }

		return ProgressionMobile.Prelim;
	}

	public static ProgressionMobile toProgression (String nm)
	{
        // Letters match in either case, so "t" gives Trial; any other text falls back to Prelim.
        return nm.equalsIgnoreCase("F") ? Finals
	             : nm.equalsIgnoreCase("N") ? None
	             : nm.equalsIgnoreCase("P") ? Prelim
	             : nm.equalsIgnoreCase("S") ? SwimOff
	             : nm.equalsIgnoreCase("T") ? Trial
                 : nm.equalsIgnoreCase("O") ? OnDeckTime:
                 Prelim;
	}
	
	public String getProgressionName (I18N i18nSvc)
	{
		String result;

		switch (this)
		{
			case None:
				result = i18nSvc.getNone();
				break;
			case Prelim:
				result = i18nSvc.getPrelims();
				break;
			case Finals:
				result = i18nSvc.getFinals();
				break;
			case Trial:
				result = i18nSvc.getTrial();
				break;
			case SwimOff:
				result = i18nSvc.getSwimoff();
				break;
			case OnDeckTime:
				result = i18nSvc.getUnofficial();
				break;
			default:
				result = i18nSvc.getPrelims();
		}

		return result;
	}
}
