package org.apache.juneau.commons.utils;

import org.apache.juneau.commons.lang.AsciiSet;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {}

	/**
	 * Splits a comma-delimited string, trimming each part.
	 *
	 * @param s The string.
	 * @return The trimmed parts.
	 */
	public static String[] splita(String s) {
		var parts = s.split(",", -1);
		for (var i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	/**
	 * Removes each backslash that stands before a character of the set; other backslashes stay.
	 *
	 * @param s The string.
	 * @param escaped The characters that may be escaped.
	 * @return The unescaped string.
	 */
	public static String unescapeChars(String s, AsciiSet escaped) {
		if (s.indexOf('\\') == -1)
			return s;
		var sb = new StringBuilder(s.length());
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && escaped.contains(s.charAt(i + 1)))
				c = s.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}
}
