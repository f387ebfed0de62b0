/*
 * Loads the translator implementation by class name through reflection, using its no-argument
 * constructor. If loading or construction throws, it logs the failure and returns a fallback whose
 * tr and trc return the key unchanged.
 */
package com.elrafen.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NBaseFactory
{
private final static String I18NCLASSNAME = "com.elrafen.i18n.I18NBaseImpl";
static private Logger log = Logger.getLogger("I18NBaseFactory");


/**
 * Resolved once during class initialization; each later call to getI18N builds a fresh instance.
 */
public static final I18Nbase I = getI18N();

public static I18Nbase getI18N()
{
	I18Nbase nb;
	try
	{
	   Class<?> cl = Class.forName(I18NCLASSNAME);
	   nb = (I18Nbase)cl.getConstructor((Class[])null).newInstance((Object[]) null );
	}
	catch(Exception e)
	{
		log.log(Level.SEVERE, "I18NBaseFactory class not found");
		//create a placeholder instance
		return new I18Nbase()
		{
			@Override
			public String tr(String key) {return key;}

			@Override
			public String trc(String context, String key) {return key;}
		};
	}
	
	return nb;
}

}
