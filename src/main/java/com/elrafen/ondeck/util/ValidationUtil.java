/*
 * Validates the optional email and phone texts. Blank text always passes; otherwise email goes to
 * EmailUtil and phone must fully match PHONE. Neither method accepts null, because trim is called
 * on the argument directly.
 */
package com.elrafen.ondeck.util;

import java.util.regex.Pattern;

/**
 * Checks for the email and phone columns; an empty field is allowed, since the columns are
 * optional.
 */
public class ValidationUtil {
	/**
	 * Digits with the usual separators, an optional leading +, and an optional extension, e.g.
	 * "(555) 123-4567 x12".
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ().\\-/]*[0-9][0-9 ().\\-/]*((x|ext\\.?)\\s*[0-9]+)?",
			Pattern.CASE_INSENSITIVE);

	public static boolean isValidEmail(String email) {
		return email.trim().length() == 0 || EmailUtil.isValidAddress(email.trim());
	}

	public static boolean isValidPhone(String phone) {
		String s = phone.trim();
		// matches() needs the whole trimmed text to fit the pattern, and the middle [0-9] requires
		// at least one digit, so "()" or "x12" alone fail.
		return s.length() == 0 || PHONE.matcher(s).matches();
	}
}
