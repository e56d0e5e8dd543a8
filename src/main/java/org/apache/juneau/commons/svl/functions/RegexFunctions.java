package org.apache.juneau.commons.svl.functions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.juneau.commons.collections.Cache;
import org.apache.juneau.commons.svl.TypedFunction;
import org.apache.juneau.commons.svl.VarFunction;

/**
 * SVL functions over regular expressions.
 */
public final class RegexFunctions {

	private RegexFunctions() { /* non-instantiable */ }

	/** Cache of compiled patterns, shared by all regex functions. */
	static final Cache<String,Pattern> PATTERN_CACHE = Cache.of(String.class, Pattern.class)
		.maxSize(1000).supplier(Pattern::compile).build();

	/** The match-bound (ReDoS watchdog) threshold, in milliseconds per regex evaluation. */
	static final long REGEX_TIMEOUT_MS = 2000;

	/** A {@link CharSequence} wrapper that polls a deadline while the regex engine scans it. */
	private static final class Deadline implements CharSequence {
		private final CharSequence s;
		/**
		 * The clock starts when the wrapper is built: 2000 ms is 2,000,000,000 ns from
		 * construction.
		 */
		private final long end = System.nanoTime() + (REGEX_TIMEOUT_MS * 1_000_000L);
		/** Reads so far; backtracking re-reads the same indices, so the poll counts reads, not indices. */
		private int reads;
		Deadline(CharSequence s) { this.s = s; }
		@Override public char charAt(int i) {
			// Polls the clock once every 256 reads, keeping most reads to a mask test.
			if ((++reads & 0xFF) == 0 && System.nanoTime() > end)
				throw new IllegalStateException("Regular expression evaluation timed out.");
			return s.charAt(i);
		}
		@Override public int length() { return s.length(); }
		@Override public CharSequence subSequence(int a, int b) { return new Deadline(s.subSequence(a, b)); }
		@Override public String toString() { return s.toString(); }
	}

	/** Compiled+cached match of {@code regex} over {@code s}, with the match-bound watchdog. */
	private static Matcher matcher(String regex, String s) {
		// A new wrapper per call gives each evaluation its own time budget.
		return PATTERN_CACHE.get(regex).matcher(new Deadline(s));
	}

	/** All regex functions, for default registration. */
	public static final Class<? extends VarFunction>[] ALL = (Class<? extends VarFunction>[]) new Class<?>[] {
		Match.class, Extract.class, ReplaceRegex.class
	};

	/** {@code $F{match(s, regex)}} — whether the pattern is found anywhere in the string. */
	public static class Match extends TypedFunction {
		@Override
		public String name() {
			return "match";
		}

		public String invoke(String s, String regex) {
			// find() succeeds on any substring, so "abc" with "b" is true.
			return (s == null || regex == null) ? "false" : String.valueOf(matcher(regex, s).find());
		}
	}

	/** {@code $F{extract(s, regex)}} / {@code $F{extract(s, regex, group)}} — first match or a group. */
	public static class Extract extends TypedFunction {
		@Override
		public String name() {
			return "extract";
		}

		public String invoke(String s, String regex) {
			return invoke(s, regex, 0);
		}

		public String invoke(String s, String regex, int group) {
			if (s == null || regex == null)
				return "";
			final Matcher m = matcher(regex, s);
			if (!m.find())
				return "";
			// An out-of-range group yields "" instead of the exception Matcher.group would throw.
			// Group 0 is the whole match.
			if (group < 0 || group > m.groupCount())
				return "";
			final String v = m.group(group);
			// A group that did not take part in the match is null.
			return v == null ? "" : v;
		}
	}

	/** {@code $F{replaceRegex(str, pattern, replacement)}}. */
	public static class ReplaceRegex extends TypedFunction {
		@Override
		public String name() {
			return "replaceRegex";
		}

		public String invoke(String s, String regex, String replacement) {
			if (s == null)
				return "";
			// A null string gives "", but a null pattern returns the input unchanged.
			if (regex == null)
				return s;
			// In the replacement, "$1" refers to group 1 and a backslash escapes, so a literal
			// dollar sign must be escaped. A null replacement deletes each match.
			return matcher(regex, s).replaceAll(replacement == null ? "" : replacement);
		}
	}
}
