package org.apache.juneau.commons.svl.functions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.juneau.commons.svl.TypedFunction;

/**
 * Functions that encode text for a destination.
 */
public final class EncodingFunctions {

	private EncodingFunctions() {}

	/** {@code htmlEscape(s)}: escapes {@code & < > " '}. */
	public static class HtmlEscape extends TypedFunction {
		@Override
		public String name() {
			return "htmlEscape";
		}

		/**
		 * Escapes text for HTML.
		 *
		 * @param s The text.
		 * @return The escaped text.
		 */
		public String invoke(String s) {
			var sb = new StringBuilder(s.length());
			for (var c : s.toCharArray()) {
				switch (c) {
					case '&' -> sb.append("&amp;");
					case '<' -> sb.append("&lt;");
					case '>' -> sb.append("&gt;");
					case '"' -> sb.append("&quot;");
					case '\'' -> sb.append("&#39;");
					default -> sb.append(c);
				}
			}
			return sb.toString();
		}
	}

	/** {@code urlEncode(s)}: form-encodes text in UTF-8. */
	public static class UrlEncode extends TypedFunction {
		@Override
		public String name() {
			return "urlEncode";
		}

		/**
		 * Form-encodes text.
		 *
		 * @param s The text.
		 * @return The encoded text.
		 */
		public String invoke(String s) {
			return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	}
}
