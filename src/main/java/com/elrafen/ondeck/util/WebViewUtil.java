/*
 * Decides whether a news body can go to a plain-text editor by searching it for markup.
 */
package com.elrafen.ondeck.util;

import java.util.regex.Pattern;

/**
 * Helpers for HTML shown in web views.
 */
public class WebViewUtil {
	/**
	 * Matches any one of three things: a tag whose name starts with a letter after an optional / !
	 * or ?, the opening of a comment, or a named, decimal or hex character entity. Text such as "3
	 * < 5" matches none of these, so it still counts as plain.
	 */
	private static final Pattern MARKUP = Pattern.compile("<\\s*[/!?]?\\s*[a-zA-Z][^>]*>|<!--|&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * True when the news body is plain text, so the plain-text news editor shows it as it reads:
	 * it holds no tag, comment or character entity. A null body has nothing to lose.
	 */
	public static boolean htmlIsEditable(String html) {
		return html == null || !MARKUP.matcher(html).find();
	}
}
