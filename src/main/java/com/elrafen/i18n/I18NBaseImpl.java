/*
 * Translates a fixed set of short keys for genders, strokes and result codes into Android string
 * resources through a static lookup table, falling back to the key itself. Several keys share one
 * resource; for example, M and B both map to male_short.
 */
package com.elrafen.i18n;

import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.ondeckparent.R;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class I18NBaseImpl implements I18Nbase
{
private static final String TAG = "I18NBaseImpl";
static private Logger log = Logger.getLogger("I18NBaseImpl");

/**
 * Filled once in the static block and only read afterwards; keys are case-sensitive, so "Free" is
 * found but "free" is not.
 */
private static final Map<String, Integer> keyMap = new HashMap<String, Integer>(); 
static
{
	keyMap.put("M", R.string.male_short);
	keyMap.put("B", R.string.male_short);
	keyMap.put("F", R.string.female_short);
	keyMap.put("G", R.string.female_short);
	keyMap.put("X", R.string.both_genders_short);
	
	keyMap.put("Free", R.string.free_stroke);
	keyMap.put("Back", R.string.back_stroke);
	keyMap.put("Breast", R.string.breast_stroke);
	keyMap.put("Fly",R.string.fly_stroke);
	keyMap.put("Medley", R.string.medley_stroke);
	keyMap.put("IM", R.string.im_stroke);
	keyMap.put("FR", R.string.free_stroke);

	keyMap.put("Male", R.string.male);
	keyMap.put("Female", R.string.female);
	
	keyMap.put("Unknown", R.string.unknown);
	
	keyMap.put("DNS", R.string.did_not_swim_abbrev);
	keyMap.put("DQ", R.string.disqualified_abbrev);
	keyMap.put("NT", R.string.no_time_abbrev);
}

public I18NBaseImpl()
{
	
}

@Override
public String tr(String key)
{
	// Starts as the key, so both a missing entry and a lookup exception return the input; for
	// example, tr("XYZ") logs and returns "XYZ".
	String val = key;
	Integer id = keyMap.get(key);
	
	
	try
	{	
		if (id != null)
			val = ResourcesWrapper.getInstance().getString(id);
		else
			log.severe("Missing Resource translation for: "+key);
	}
	catch (Exception e)
	{
		log.severe( "Resource translation exception for "+key);
	}

	return val;
}


@Override
public String trc(String context, String key)
{
	// The context is ignored, so trc("any", k) gives the same result as tr(k).
	return tr(key);
}

}
