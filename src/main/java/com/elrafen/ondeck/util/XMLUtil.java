/*
 * Escapes the five XML special characters one character at a time into a StringBuilder, leaving
 * all other characters as they are.
 */
package com.elrafen.ondeck.util;

public class XMLUtil {

	/**
	 * Text made safe for an XML attribute or element; null gives an empty string.
	 */
	public static String escapeXml(String s) {
		if (s == null)
			return "";
		// The capacity starts at the input length, and the builder grows when replacements make
		// the output longer.
		StringBuilder rv = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Each input character is looked at only once, so entities that were just written are
			// never escaped again. The input "&lt;" becomes "&amp;lt;".
			case '&':
				rv.append("&amp;");
				break;
			case '<':
				rv.append("&lt;");
				break;
			case '>':
				rv.append("&gt;");
				break;
			case '"':
				rv.append("&quot;");
				break;
			case '\'':
				rv.append("&apos;");
				break;
			default:
				rv.append(c);
			}
		}
		return rv.toString();
	}
}
