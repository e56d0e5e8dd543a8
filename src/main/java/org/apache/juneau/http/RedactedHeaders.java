package org.apache.juneau.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

/**
 * Utilities for redaction of sensitive HTTP header values, suitable for safe logging or display.
 *
 * <p>
 * Use when including headers in error responses, logs, or debug output to avoid leaking credentials,
 * session tokens, or API keys. Header name matching is case-insensitive.
 */
public final class RedactedHeaders {

	/** Placeholder used when a header value is redacted. */
	public static final String REDACTED = "[REDACTED]";

	/**
	 * Default set of header names considered sensitive (credentials, tokens, cookies).
	 *
	 * <p>
	 * Matching is case-insensitive. Use {@link #isSensitive(String)} or {@link #isSensitive(String, Collection)}
	 * to check headers; use {@link #redact(String, String)} or {@link #redact(String, String, Collection)}
	 * to get a display-safe value.
	 */
	public static final Set<String> DEFAULT = Set.of(
		"Authorization",
		"Cookie",
		"Set-Cookie",
		"Proxy-Authorization",
		"X-API-Key"
	);

	/**
	 * This is a static utility class, so it has no instances.
	 */
	private RedactedHeaders() {
		// No instances
	}

	/**
	 * Returns true if the given header name is considered sensitive using the {@link #DEFAULT} set.
	 *
	 * @param name Header name. May be <jk>null</jk>.
	 * @return <jk>true</jk> if the header value should not be logged or displayed.
	 */
	public static boolean isSensitive(String name) {
		return isSensitive(name, DEFAULT);
	}

	/**
	 * Returns true if the given header name is considered sensitive using the supplied set.
	 *
	 * <p>
	 * Matching is case-insensitive.
	 *
	 * @param name Header name. May be <jk>null</jk>.
	 * @param sensitiveHeaders Set of sensitive header names. May be <jk>null</jk>, in which case nothing is sensitive.
	 * @return <jk>true</jk> if the header value should not be logged or displayed.
	 */
	public static boolean isSensitive(String name, Collection<String> sensitiveHeaders) {
		// A null name or null set never counts as sensitive, and null entries in the set never
		// match.
		if (name == null || sensitiveHeaders == null)
			return false;
		for (var n : sensitiveHeaders)
			if (n != null && name.equalsIgnoreCase(n))
				return true;
		return false;
	}

	/**
	 * Returns a display-safe value for the header: {@value #REDACTED} if the name is in {@link #DEFAULT},
	 * otherwise the original value (or <jk>null</jk>).
	 *
	 * @param name Header name. May be <jk>null</jk>.
	 * @param value Raw header value. May be <jk>null</jk>.
	 * @return {@value #REDACTED} if sensitive, otherwise {@code value}.
	 */
	public static String redact(String name, String value) {
		return isSensitive(name) ? REDACTED : value;
	}

	/**
	 * Returns a display-safe value for the header using the supplied set: {@value #REDACTED} if sensitive,
	 * otherwise the original value (or <jk>null</jk>).
	 *
	 * @param name Header name. May be <jk>null</jk>.
	 * @param value Raw header value. May be <jk>null</jk>.
	 * @param sensitiveHeaders Set of sensitive header names. May be <jk>null</jk>, in which case nothing is sensitive.
	 * @return {@value #REDACTED} if sensitive, otherwise {@code value}.
	 */
	public static String redact(String name, String value, Collection<String> sensitiveHeaders) {
		return isSensitive(name, sensitiveHeaders) ? REDACTED : value;
	}

	/**
	 * Default set of query parameter names considered sensitive (credentials, tokens, session identifiers).
	 *
	 * <p>
	 * Matching is case-insensitive against the <b>decoded</b> parameter name. Use
	 * {@link #redactQueryString(String, Collection)} to redact query strings.
	 */
	public static final Set<String> DEFAULT_QUERY_PARAMS = Set.of(
		"password",
		"passwd",
		"secret",
		"token",
		"access_token",
		"api_key",
		"apikey",
		"key",
		"authorization",
		"auth",
		"session",
		"sessionid",
		"code",
		"client_secret"
	);

	/**
	 * Returns a display-safe representation of a query string, replacing the values of sensitive parameters
	 * with {@value #REDACTED}.
	 *
	 * <p>
	 * Name matching is case-insensitive and operates on the URL-decoded, trimmed parameter name. The returned
	 * string preserves the original parameter names and order.
	 *
	 * @param queryString Raw query string. May be <jk>null</jk>.
	 * @param sensitiveParams Set of sensitive parameter names. If <jk>null</jk> or empty, the query string is returned unchanged.
	 * @return The redacted query string, or {@code queryString} unchanged if <jk>null</jk>.
	 */
	public static String redactQueryString(String queryString, Collection<String> sensitiveParams) {
		// In these cases the same string is returned without being parsed.
		if (queryString == null || sensitiveParams == null || sensitiveParams.isEmpty())
			return queryString;

		var sb = new StringBuilder(queryString.length());
		// The -1 limit keeps trailing empty parts, so "a=1&" comes back as "a=[…]&" or "a=1&" with
		// the final '&' intact, and "&&" keeps both separators.
		var parts = queryString.split("&", -1);
		for (var i = 0; i < parts.length; i++) {
			var part = parts[i];
			if (i > 0)
				sb.append('&');
			// Only the first '=' splits name from value, so a value such as "x=y=z" stays whole. A
			// part with no '=' has no value and is copied as is, even when its name is sensitive.
			var eqIndex = part.indexOf('=');
			if (eqIndex == -1) {
				sb.append(part);
				continue;
			}
			var rawName = part.substring(0, eqIndex);
			String decoded;
			try {
				// Decoding lets "%74oken" or "Token+" (decoded as "Token ", then trimmed) match
				// "token". A malformed escape such as "%zz" throws IllegalArgumentException, and
				// the raw name is then matched instead.
				decoded = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				decoded = rawName;
			}
			// The raw name is written back, not the decoded one, so the original encoding
			// survives. For example, "Token=abc&x=1" becomes "Token=[REDACTED]&x=1".
			sb.append(rawName).append('=').append(isSensitive(decoded.trim(), sensitiveParams) ? REDACTED : part.substring(eqIndex + 1));
		}
		return sb.toString();
	}
}
