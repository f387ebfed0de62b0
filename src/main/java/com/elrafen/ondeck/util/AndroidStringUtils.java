package com.elrafen.ondeck.util;

import android.content.res.Resources;
import android.text.Html;

import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.I18N;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeckparent.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class AndroidStringUtils {
	/**
	 * Marker that stands in for an empty field while tokenizing, since StringTokenizer skips empty
	 * tokens; an input holding this exact text also comes back as "".
	 */
	public static final String NULL_FIELD = "<<NuLl>>";

	/**
	 * Generate styled text from an HTML string
	 * 
	 */
	public static CharSequence formattedHtml(Resources res, int stringResourceID, Object... args) {
		String formatString = String.format(res.getString(stringResourceID), args);
		return Html.fromHtml(formatString);
	}
	
	/**
	 * Format a date into a medium-sized string
	 * 
	 */
	public static String formattedMedDate(Date d) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
	}

	/**
	 * Format a date into a short-style string
	 * 
	 */
	public static String formattedShortDate(Date d) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
	}

	/**
	 * Format a date into a long-style string
	 * 
	 */
	public static String formattedDate(Date d) {
		return DateFormat.getDateInstance(DateFormat.LONG).format(d);
	}

	/**
	 * Format a date into a long-style datetime string
	 * 
	 */
	public static String formattedDateTime(Date d) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(d);
	}

	
	/**
	 * Render an age range into a string
	 * 
	 */
	public static CharSequence formattedAgeRange(I18N r, int ageLow, int ageHigh) {
		String string;
		// An age of 0 means no bound on that side; both 0 means open age.
		if (ageLow == 0 && ageHigh == 0) {
			string = r.getString(R.string.open_age);
		} else if (ageLow == 0) {
			String formatString = r.getString(R.string.ageAndUnderFormat);
			string = String.format(formatString, ageHigh);
		} else if (ageHigh == 0) {
			String formatString = r.getString(R.string.ageAndOverFormat);
			string = String.format(formatString, ageLow);
		} else if (ageHigh == ageLow) {
			String formatString = r.getString(R.string.ageEqualFormat);
			// ageLow is passed twice; the format string decides how many it uses.
			string = String.format(formatString, ageLow, ageHigh);
		} else {
			String formatString = r.getString(R.string.ageBothFormat);
			string = String.format(formatString, ageLow, ageHigh);
		}
		return string;
	}

	
	/**
	 * Render a displayable event title from a swim event
	 * 
	 */
	public static String makeEventTitle(I18N r, IEvent evt) {
		return makeEventTitle(r, evt.getDistance(), evt.getStroke(), evt.getGender(), evt.getAgeHigh(), evt.getAgeLow(), evt.getIsRelay());
	}
	
	/**
	 * Render a displayable event title from a swim event
	 * 
	 */
	public static String makeEventTitle(I18N r, int distance, Stroke stroke, Gender gender, int ageH, int ageL, boolean isRelay) {
		// The age range is given low then high, reversing the ageH, ageL parameter order.
		String txt = String.format(Locale.getDefault(), "%d %s (%s) %s",
				distance, stroke.getStrokeName(isRelay), gender.toShortName(),
				formattedAgeRange(r, ageL, ageH).toString()
		);
		return txt;
	}
	
	public static String[] CSVToArray(String strCSV, String strDelim) {
		return CSVToArray(strCSV, strDelim, false);
	}

	public static String[] CSVToArray(String strCSV, String strDelim, boolean bQuoted) {
		return CSVToArray(strCSV, strDelim, bQuoted, false);	// by default use tokenizer
	}
	
	public static String[] CSVToArray(String strCSV, String strDelim, boolean bQuoted, boolean bUseSplit) {
		String[] asArray;
		if (strCSV != null && strCSV.length() != 0) {
			// Empty-field padding applies only to single-character delimiters; longer ones go
			// straight to tokenizing and lose empty fields.
			if (strDelim.length() == 1) {
				/////////////////////////////////
				// insert all the empty strings pre-delim.
				// why? Otherwise, ",,," will be 0 numbers not 3
				/////////////////////////////////
				StringBuffer strb = new StringBuffer(strCSV);
				// The delimiter is prepended to the buffer, which is copied back to strCSV for the
				// tokenizer (split already keeps a leading empty field), so a leading empty field is
				// produced by the doubled-delimiter step below.
				if (strCSV.charAt(0) == strDelim.charAt(0))
					strb.insert(0, strDelim);	// if the first one is a delim, add empty str before it
				if (!bUseSplit)
					strCSV = strb.toString();
				/////////////////////////////////
				// the following is a little cheezy but it works
				/////////////////////////////////
				String strOld, strNew, strCSVTmp;
				// Each doubled delimiter gets the marker between, e.g. "a,,b" becomes
				// "a,<<NuLl>>,b", which tokenizes to a, "", b.
				strOld = strDelim + strDelim;
				strNew = strDelim + NULL_FIELD + strDelim;
				// replaceFirst takes a regex, so these delimiters must be escaped to match
				// literally; other regex metacharacters are not escaped here.
				if (strDelim.equals("|")) {
					strOld = "\\|\\|";
					strNew = "|" + NULL_FIELD + "|";
				}
				if (strDelim.equals(".")) {
					strOld = "\\.\\.";
					strNew = "." + NULL_FIELD + ".";
				}
				if (strDelim.equals("*")) {
					strOld = "\\*\\*";
					strNew = "*" + NULL_FIELD + "*";
				}
				strCSVTmp = strCSV.replaceFirst(strOld, strNew);
				// Repeats until nothing changes, since ",,," needs one pass per gap: each
				// replacement consumes the second delimiter, and a run is only filled one gap at a
				// time.
				while (!strCSVTmp.equals(strCSV)) {	// replaceAll is not handling all occurrences... 
					strCSV = strCSVTmp;	// keep this one up to date
					strCSVTmp = strCSV.replaceFirst(strOld, strNew);
				}
				// A trailing delimiter gets a marker after it, so "a," yields two fields, not one.
				if (strCSV.endsWith(strDelim))
					strCSV = strCSV + NULL_FIELD;
				/////////////////////////////////
			}
			/////////////////////////////////
			// tokenize
			/////////////////////////////////
			StringTokenizer st;
			int i = 0;
			if (bUseSplit) {
				// With split, strDelim is used as a regex, and trailing empty strings are dropped
				// by String.split.
				asArray = strCSV.split(strDelim);
				for (int j = 0; j < asArray.length; ++j) {
					String strToken = asArray[j];
					if (strToken.equals(NULL_FIELD))
						strToken = "";
					asArray[j] = strToken;
				}
			} else {
				st = new StringTokenizer(strCSV, strDelim);
				/////////////////////////////////
				// allocate the string storage
				/////////////////////////////////
				asArray = new String[st.countTokens()];
				/////////////////////////////////
				// extract and fill the String
				/////////////////////////////////
				while (st.hasMoreElements()) {
					String strToken = st.nextToken();
					if (strToken.equals(NULL_FIELD))
						strToken = "";
					asArray[i++] = strToken;
				}
			}
			/////////////////////////////////
			// if quoted, we will prune the leading and trailing quotes
			/////////////////////////////////
			if (bQuoted) {// need to adjust for the "delim"-in-a-string case
				Vector<String> vs = new Vector<String>();
				i = 0;
				while (i < asArray.length) {
					String s = asArray[i++];
					// A field that opens a quote but does not close it is rejoined with following
					// fields up to one ending in a quote, putting back the delimiters that split
					// it apart.
					if (s.startsWith("\"") && !s.endsWith("\"")) {
						// delimiter moved with the string quotes
						// the following code restores the delim inside the string
						String t;
						while (i < asArray.length) {// combine strings
							t = asArray[i++];
							s = s + strDelim + t;
							if (t.endsWith("\""))
								break;
						}
					}
					// One leading and one trailing quote are removed, independently; a lone "\""
					// token loses only its first quote.
					if (s.startsWith("\""))
						s = s.substring(1, s.length());	// chop the left quote
					if (s.endsWith("\"")) 
						s = s.substring(0, s.length()-1);	// chop the right quote
					vs.add(s);
				}
				i = 0;
				asArray = new String[vs.size()];
				Iterator<String> iter = vs.iterator();
				while (iter.hasNext()) {
					String item = iter.next();
					asArray[i++] = item;
				}
			}
		} else {
			// Null or empty input yields an empty array; a null delimiter is not handled.
			asArray = new String[0];
		}
		
		return asArray;
	}
	
	public static String[] CSVToArray(String strCSV) {
		return CSVToArray(strCSV, ",");
	}
	
	public static int[] CSVToArrayInt(String strCSV) {
		return CSVToArrayInt(strCSV, ",");
	}
	
	public static int[] CSVToArrayInt(String strCSV, String strSep) {
		String[] astr = AndroidStringUtils.CSVToArray(strCSV, strSep);
		int[] istr = new int[astr.length];
		for (int i = 0; i < astr.length; i++)
			istr[i] = parseInt(astr[i], 0);
		return istr;
	}
	
	/**
	 * Any parse failure, including null, returns the given default; CSVToArrayInt relies on this
	 * to map empty fields to 0.
	 */
	public static int parseInt(String strInt, int iDefault) {
		try {
			iDefault = Integer.parseInt(strInt);
		} catch (Exception ex) {
		}
		return iDefault;
	}
}
