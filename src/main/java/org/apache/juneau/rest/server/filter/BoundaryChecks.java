package org.apache.juneau.rest.server.filter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.juneau.commons.utils.Shorts;

/**
 * Grammar, parsing, and normalisation rules shared by the cross-origin boundary policies.
 *
 * <p>
 * Hosts and schemes are lower-cased; an IPv6 literal keeps its brackets.
 */
final class BoundaryChecks {

	/** The JSON media type. */
	private static final String JSON = "application/json";

	/** The {@code http} scheme. */
	private static final String HTTP = "http";

	/** The {@code https} scheme. */
	private static final String HTTPS = "https";

	private BoundaryChecks() {}

	/**
	 * Returns {@code true} if the specified {@code Content-Type} value names {@code application/json},
	 * parameters (such as {@code charset}) ignored.
	 *
	 * @param contentType The raw {@code Content-Type} header value.  May be {@code null}.
	 * @return {@code true} if the base media type is {@code application/json}.
	 */
	static boolean isJson(String contentType) {
		// Only the part before ';' is compared, so "application/json; charset=utf-8" matches while
		// "application/json-patch+json" does not.
		return Shorts.eqic(baseType(contentType), JSON);
	}

	/**
	 * Returns {@code true} if the specified {@code Content-Type} value is one of the safelisted media types
	 * {@code application/x-www-form-urlencoded}, {@code multipart/form-data}, or {@code text/plain},
	 * parameters ignored.
	 *
	 * @param contentType The raw {@code Content-Type} header value.  May be {@code null}.
	 * @return {@code true} if the base media type is safelisted.
	 */
	static boolean isSafelistedType(String contentType) {
		var base = baseType(contentType);
		return Shorts.eqic(base, "application/x-www-form-urlencoded")
			|| Shorts.eqic(base, "multipart/form-data")
			|| Shorts.eqic(base, "text/plain");
	}

	/**
	 * A host authority: a normalised host and an explicit port.
	 *
	 * <p>
	 * The {@code host} is lower-cased with the port stripped and any IPv6 literal brackets retained.
	 * The {@code port} is {@code -1} when no explicit port was present.
	 *
	 * @param host The normalised host.
	 * @param port The explicit port, or {@code -1} when absent.
	 */
	record Authority(String host, int port) {}

	/**
	 * A parsed origin: a scheme, a host, and a port with the scheme's default made
	 * explicit so that {@code http://example.com} and {@code http://example.com:80} compare equal.
	 *
	 * @param scheme The lower-cased scheme.
	 * @param host The host.
	 * @param port The explicit port.
	 */
	record Origin(String scheme, String host, int port) {}

	/**
	 * Parses an authority: a host (a registered name or a bracketed IPv6 literal) and an optional port.
	 *
	 * @param value The raw authority.  May be {@code null}.
	 * @return The parsed authority, or {@code null} when malformed.
	 */
	static Authority parseHost(String value) {
		if (Shorts.ie(value))
			return null;

		String host, rest;
		// An IPv6 literal holds colons, so its port can only be found after the closing bracket:
		// "[::1]:8443" splits into "[::1]" and ":8443".
		if (value.charAt(0) == '[') {
			var close = value.indexOf(']');
			if (close < 0)
				return null;
			host = value.substring(0, close + 1);
			rest = value.substring(close + 1);
			// The literal check reads the characters between the brackets, so host must still hold
			// them here.
			if (!isIpv6Literal(host))
				return null;
		} else {
			// A registered name holds no colon, so the first one starts the port:
			// "example.com:8080" gives "example.com" and ":8080".
			var colon = value.indexOf(':');
			host = colon < 0 ? value : value.substring(0, colon);
			rest = colon < 0 ? "" : value.substring(colon);
			// isRegName accepts the empty string, so an authority such as ":80" is refused here
			// instead.
			if (host.isEmpty() || !isRegName(host))
				return null;
		}

		var port = -1;
		if (! rest.isEmpty()) {
			// Reached only for a bracketed host followed by something other than a port, as in
			// "[::1]x".
			if (rest.charAt(0) != ':')
				return null;
			// A trailing colon with no digits, as in "example.com:", fails parsePort and refuses
			// the whole authority.
			port = parsePort(rest.substring(1));
			if (port < 0)
				return null;
		}

		// Lower-casing comes after validation, so both cases of hex digits pass the IPv6 check.
		return new Authority(host.toLowerCase(Locale.ROOT), port);
	}

	/**
	 * Parses an {@code Origin} header value.
	 *
	 * @param value The raw origin.  May be {@code null}.
	 * @return The parsed origin, or {@code null} when malformed.
	 */
	static Origin parseOrigin(String value) {
		if (value == null)
			return null;
		var sep = value.indexOf("://");
		// Zero rejects an empty scheme such as "://example.com"; "null" has no separator and also
		// yields null.
		if (sep <= 0)
			return null;
		var scheme = value.substring(0, sep).toLowerCase(Locale.ROOT);
		var port = defaultPort(scheme);
		if (port < 0)
			return null;
		var a = parseHost(value.substring(sep + 3));
		if (a == null)
			return null;
		return new Origin(scheme, a.host(), a.port() < 0 ? port : a.port());
	}

	/**
	 * Returns the default port for the specified scheme, or {@code -1} when the scheme is not an
	 * HTTP scheme.
	 *
	 * @param scheme The lower-cased scheme.
	 * @return The default port.
	 */
	static int defaultPort(String scheme) {
		return HTTP.equals(scheme) ? 80 : HTTPS.equals(scheme) ? 443 : -1;
	}

	/**
	 * Maps a handshake URL scheme to its request scheme: {@code ws} and {@code http} to {@code http},
	 * {@code wss} and {@code https} to {@code https}.
	 *
	 * @param scheme The URL scheme, compared case-insensitively.  May be {@code null}.
	 * @return The mapped scheme, or {@code null} when {@code scheme} is none of these.
	 */
	static String handshakeScheme(String scheme) {
		if (scheme == null)
			return null;
		return switch (scheme.toLowerCase(Locale.ROOT)) {
			case "ws", "http" -> HTTP;
			case "wss", "https" -> HTTPS;
			default -> null;
		};
	}

	/**
	 * Retrieves every value of the named header, falling back to the singular getter when the container
	 * exposes no enumeration.
	 *
	 * @param req The request.
	 * @param name The header name.
	 * @return The values, possibly empty; never {@code null}.
	 */
	static List<String> headerValues(HttpServletRequest req, String name) {
		var e = req.getHeaders(name);
		// When the enumeration is null, at most the single getHeader value is used. The result may
		// be immutable, so callers must not modify it.
		if (e == null) {
			var v = req.getHeader(name);
			return v == null ? List.of() : List.of(v);
		}
		var l = new ArrayList<String>();
		while (e.hasMoreElements())
			l.add(e.nextElement());
		return l;
	}

	/**
	 * Returns every {@code Host} value the request carries, synthesising one from the server name and
	 * port for an HTTP/2 request that carries none.
	 *
	 * <p>
	 * A synthesised value never overrides a real {@code Host}.
	 *
	 * @param req The request.
	 * @return The {@code Host} values, possibly empty; never {@code null}.
	 */
	static List<String> hostValues(HttpServletRequest req) {
		var hosts = headerValues(req, "Host");
		if (! hosts.isEmpty())
			return hosts;
		var synthesised = synthesisedHost(req);
		return synthesised == null ? List.of() : List.of(synthesised);
	}

	/**
	 * Returns {@code true} if the request carries no real {@code Host} and one is synthesised for it
	 * as an HTTP/2 request.  An HTTP/1 request is never treated this way.
	 *
	 * @param req The request.
	 * @return {@code true} if the request's {@code Host} is synthesised.
	 */
	static boolean isSynthesisedHost(HttpServletRequest req) {
		// This applies the same test as hostValues, so the two agree on whether a Host was
		// synthesised.
		return headerValues(req, "Host").isEmpty() && synthesisedHost(req) != null;
	}

	private static String synthesisedHost(HttpServletRequest req) {
		// This is an exact match on the protocol string, so no other protocol gets a synthesised
		// Host.
		if (!"HTTP/2.0".equals(req.getProtocol()))
			return null;
		var name = req.getServerName();
		if (Shorts.ib(name))
			return null;
		// A bare IPv6 address gets its brackets back.
		if (name.indexOf(':') >= 0 && !name.startsWith("["))
			name = "[" + name + "]";
		var port = req.getServerPort();
		// Without brackets, parseHost would split "::1:8443" at its first colon; "::1" on port
		// 8443 becomes "[::1]:8443". A port of zero or less is left off.
		return port > 0 ? name + ":" + port : name;
	}

	/**
	 * Returns {@code true} if the specified fetch metadata value is {@code same-origin}.
	 *
	 * @param value The raw header value.  May be {@code null}.
	 * @return {@code true} if the value is {@code same-origin}.
	 */
	static boolean isSameOriginFetch(String value) {
		// This is a case-sensitive exact match: "Same-Origin" or a padded value is refused.
		return "same-origin".equals(value);
	}

	// ------------------------------------------------------------------------
	// RFC primitives
	// ------------------------------------------------------------------------

	/** A registered name limited to unreserved characters; sub-delims and {@code pct-encoded} are rejected. */
	private static boolean isRegName(String s) {
		// Only ASCII letters, digits and "-._~" pass. An empty string passes too, which callers
		// must check themselves.
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (
				!isAsciiAlnum(c) && c != '-' && c != '.' && c != '_' && c != '~'
			)
				return false;
		}
		return true;
	}

	/** A bracketed IPv6 literal: nothing but colons, hex, and dots for an embedded IPv4 tail. */
	private static boolean isIpv6Literal(String s) {
		var inner = s.substring(1, s.length() - 1);
		// At least one colon is required, so an all-hex name such as "[abc]" is refused.
		if (inner.indexOf(':') < 0)
			return false;
		for (var i = 0; i < inner.length(); i++) {
			var c = inner.charAt(i);
			if (
				!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F')
					&& c != ':' && c != '.'
			)
				return false;
		}
		return true;
	}

	/** A port of one to five digits with no leading zero, at most 65535; {@code -1} otherwise. */
	private static int parsePort(String s) {
		// Five digits cap the value at 99999, so the int cannot overflow. The leading-zero test
		// rejects "0" and "080".
		if (s.isEmpty() || s.length() > 5 || s.charAt(0) == '0')
			return -1;
		var p = 0;
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (c < '0' || c > '9')
				return -1;
			p = p * 10 + (c - '0');
		}
		// "8080" gives 8080, and "65536" gives -1.
		return p <= 65535 ? p : -1;
	}

	private static boolean isAsciiAlnum(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	// ------------------------------------------------------------------------
	// Content-Type base type
	// ------------------------------------------------------------------------

	/** The base media type: everything before the first parameter delimiter, trimmed. */
	private static String baseType(String contentType) {
		if (contentType == null)
			return null;
		var semi = contentType.indexOf(';');
		// "text/plain ; charset=x" gives "text/plain". A value with no ';' is only trimmed.
		return (semi < 0 ? contentType : contentType.substring(0, semi)).trim();
	}
}
