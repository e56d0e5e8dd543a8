package org.apache.juneau.commons.svl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanning helpers for variable syntax: nested {@code ${...}} / {@code #{...}}, quotes, and top-level separator positions.
 */
final class VarSplit {

	/**
	 * Scan modes kept on the stack. BODY tracks part starts, quotes and backslash escapes for
	 * ${...} bodies. EXPR handles quotes with doubled-quote escapes for #{...} bodies.
	 */
	private static final int BODY = 0;
	private static final int EXPR = 1;

	/** Private-use comma sentinel (parse-time); converted to {@code ,} via {@link #restoreCommas(String)}. */
	static final char COMMA = '\uE000';

	/** Private-use backslash sentinel (parse-time); converted to {@code \} for diagnostics via {@link #restoreCommas(String)}. */
	static final char BACKSLASH = '\uE001';

	/**
	 * Inverse of parse-time substitution of {@link #COMMA} / {@link #BACKSLASH}; for diagnostics logging and other diagnostic strings where a sentinel code must be shown as real characters.
	 *
	 * @param s
	 * 	A possibly-null string.
	 * @return The string with sentinels restored to {@code ,} and {@code \}; {@code s} if {@code null} or when it contains no sentinels.
	 */
	static String restoreCommas(String s) {
		// When no sentinel is present, the same instance comes back and nothing is allocated; null
		// passes through.
		if (s != null && (s.indexOf(COMMA) != -1 || s.indexOf(BACKSLASH) != -1))
			return s.replace(COMMA, ',').replace(BACKSLASH, '\\');
		return s;
	}

	private VarSplit() {}

	/**
	 * Index of the first top-level occurrence of {@code c} in a body.
	 *
	 * @param s
	 * 	The body text.
	 * @param c
	 * 	The separator to find.
	 * @return The index of the first top-level occurrence, or {@code -1} if there is none.
	 */
	static int firstTopLevel(String s, char c) {
		var r = hits(s, c);
		return r.isEmpty() ? -1 : r.get(0);
	}

	/**
	 * Index of the last top-level occurrence of {@code c} in a body.
	 *
	 * @param s
	 * 	The body text.
	 * @param c
	 * 	The separator to find.
	 * @return The index of the last top-level occurrence, or {@code -1} if there is none.
	 */
	static int lastTopLevel(String s, char c) {
		var r = hits(s, c);
		return r.isEmpty() ? -1 : r.get(r.size() - 1);
	}

	/**
	 * Splits a body on top-level occurrences of {@code c}.
	 *
	 * @param s
	 * 	The body text.
	 * @param c
	 * 	The separator to split on.
	 * @return The split token strings, in order.
	 */
	static List<String> splitTopLevel(String s, char c) {
		var out = new ArrayList<String>();
		var start = 0;
		// Example: "a:b:${x:y}" split on ':' hits only 1 and 3, because the colon at 6 sits inside
		// ${...}, giving ["a","b","${x:y}"].
		for (var i : hits(s, c)) {
			out.add(s.substring(start, i));
			start = i + 1;
		}
		// k hits always give k+1 parts, so "" gives [""] and a trailing separator gives a trailing
		// "".
		out.add(s.substring(start));
		return out;
	}

	/**
	 * Index of the top-level closing {@code '}'} of a {@code ${...}} body starting at {@code from} (one past the opening
	 * brace).
	 *
	 * @param s
	 * 	The full top-level text.
	 * @param from
	 * 	Index one past the opening {@code '{'} of the candidate body.
	 * @return The index of the matching {@code '}'}, or {@code -1} if there is none.
	 */
	static int closeOfBody(String s, int from) {
		// Example: s="${a{b}}", from=2: the '{' at 3 pushes, the '}' at 5 pops, and 6 is returned.
		// An unterminated quote also gives -1.
		return scan(s, from, BODY, false, (char)0, null);
	}

	/**
	 * Index of the top-level closing {@code '}'} of an expression-form (embedded {@code #{}}) body starting at
	 * {@code from}.
	 *
	 * @param s
	 * 	The full top-level text.
	 * @param from
	 * 	Index one past the opening {@code '{'} of the candidate expression body.
	 * @return The index of the matching {@code '}'}, or {@code -1} if there is none.
	 */
	static int closeOfExpr(String s, int from) {
		return scan(s, from, EXPR, false, (char)0, null);
	}

	/**
	 * Collect top-level positions of a separator character in a {@code ${...}} body.
	 *
	 * @param s
	 * 	The body text.
	 * @param c
	 * 	The separator to find.
	 * @return Zero-based indices of each top-level occurrence, in order.
	 */
	private static List<Integer> hits(String s, char c) {
		var hits = new ArrayList<Integer>();
		// Starting at 0 in BODY mode makes s itself the top level, so separators inside nested
		// braces, quotes or escapes never count.
		scan(s, 0, BODY, true, c, hits);
		return hits;
	}

	/**
	 * Core scanner.
	 *
	 * <p>
	 * When {@code toEnd} is {@code true} the scan runs to the end of the string and collects every top-level
	 * occurrence of {@code sep} into {@code hits}. When {@code toEnd} is {@code false} it finds only the closing
	 * {@code '}'}.
	 *
	 * @param s
	 * 	The text to scan.
	 * @param from
	 * 	Index at which to start scanning.
	 * @param startMode
	 * 	Starting mode: {@link #BODY} or {@link #EXPR}.
	 * @param toEnd
	 * 	Scan to end of string and collect separators when {@code true}; return at body-closing brace when {@code false}.
	 * @param sep
	 * 	Separator to collect (only used when {@code toEnd} is {@code true}).
	 * @param hits
	 * 	Accumulator for separator positions (only used when {@code toEnd} is {@code true}).
	 * @return Depending on {@code toEnd}: the string length if scanned to end; index of closing {@code '}'}
	 * 	({@code >= 0}); or {@code -1} if unbalanced.
	 */
	private static int scan(String s, int from, int startMode, boolean toEnd, char sep, List<Integer> hits) {

		var n = s.length();
		var stack = new ArrayDeque<Integer>();
		// This bottom entry is the scanned body and is never popped; stack size 1 means top level.
		stack.push(startMode);
		// A quote opens a quoted part only at a part start: body start, just after ':', or just
		// after ${. EXPR ignores this flag.
		var partStart = (startMode == BODY);

		var i = from;
		while (i < n) {
			var mode = stack.peek();
			var c = s.charAt(i);

			// BODY mode: '\' escape (always literal), quotes, and resolver opens (${ } / #{ }).
			if (mode == BODY) {
				if (c == '\\') {
					// Skips the escaped character too; a trailing backslash steps past n and ends
					// the loop.
					i += 2;
					partStart = false;
					continue;
				}
				// A quote in mid-part, as in don't, is plain text.
				if (partStart && (c == '\'' || c == '"')) {
					var j = i + 1;
					while (j < n && s.charAt(j) != c)
						j += (s.charAt(j) == '\\' ? 2 : 1);
					// An unterminated quote stops the scan, giving n with toEnd or -1 otherwise.
					if (j >= n)
						break;
					i = j + 1;
					partStart = false;
					continue;
				}
				// Only ':' starts a new part. It still falls through to the separator check, so
				// ':' can itself be collected.
				partStart = (c == ':');
			}
			// EXPR mode: backslash escapes and quotes ('' is a doubled-quote escape).
			else {
				if (c == '\\') { i += 2; continue; }
				if (c == '\'' || c == '"') {
					var j = i + 1;
					// A quote followed by the same quote is an escaped pair and both are stepped
					// over; only a lone quote ends the literal.
					while (j < n && (s.charAt(j) != c || (j + 1 < n && s.charAt(j+1) == c)))
						j += (s.charAt(j) == c ? 2 : 1);
					if (j >= n)
						break;
					i = j + 1;
					continue;
				}
			}

			// Check for resolver opens.
			if ((c == '$' || c == '#') && i + 1 < n && s.charAt(i + 1) == '{') {
				stack.push(c == '$' ? BODY : EXPR);
				partStart = (c == '$');
				i += 2;
				continue;
			}

			if (c == '{') {
				// Plain braces push the current mode so their own '}' balances them and does not
				// close the body early.
				stack.push(mode);
				partStart = false;
				i++;
				continue;
			}

			if (c == '}') {
				// Size above 1 means this brace closes a nested open, never the scanned body.
				if (stack.size() > 1) {
					stack.pop();
					partStart = false;
					i++;
					continue;
				}
				if (!toEnd)
					return i;
				// toEnd mode: an unmatched top-level brace is skipped.
				i++;
				continue;
			}

			if (hits != null && c == sep && mode == BODY && stack.size() == 1)
				hits.add(i);

			i++;
		}

		// Reaching the end without a top-level '}' means the body is unbalanced.
		return toEnd ? n : -1;
	}
}
