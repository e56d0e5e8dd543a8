package org.apache.juneau.rest.server;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import org.apache.juneau.commons.utils.Shorts;

/**
 * Which HTTP method a request asks for, and whether that method is safe.
 */
public final class MethodSafety {

	private static final Set<String> SAFE = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

	private MethodSafety() {}

	/**
	 * Returns the method a request asks for: an {@code X-HTTP-Method-Override} header, else a {@code method} query
	 * parameter, else the method on the wire, upper-cased.
	 *
	 * @param method The method on the wire, or <jk>null</jk>.
	 * @param queryString The raw query string, or <jk>null</jk>.
	 * @param headerLookup Gives a request header's value by name, or <jk>null</jk> when absent.
	 * @return The effective method, or <jk>null</jk> when none is known.
	 */
	public static String effectiveMethod(String method, String queryString, Function<String,String> headerLookup) {
		var m = headerLookup.apply("X-HTTP-Method-Override");
		if (Shorts.ib(m) && queryString != null)
			for (var p : queryString.split("&"))
				if (p.startsWith("method=")) {
					m = p.substring(7);
					break;
				}
		if (Shorts.ib(m))
			m = method;
		return m == null ? null : m.trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns whether the method is safe: {@code GET}, {@code HEAD}, {@code OPTIONS} or {@code TRACE}.
	 *
	 * @param method The upper-case method, or <jk>null</jk>.
	 * @return <jk>true</jk> if the method is safe.
	 */
	public static boolean isSafe(String method) {
		return method != null && SAFE.contains(method);
	}
}
