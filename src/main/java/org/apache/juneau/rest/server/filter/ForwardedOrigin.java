package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.rest.server.filter.BoundaryChecks.parseHost;
import static org.apache.juneau.rest.server.filter.BoundaryReason.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.juneau.rest.server.filter.BoundaryChecks.Origin;

/**
 * Reconstructs a request's origin from forwarded headers: either {@code Forwarded} or the pair
 * {@code X-Forwarded-Host} / {@code X-Forwarded-Proto}.
 *
 * <p>
 * {@code hops} selects a trusted suffix of entries counted from the right.  Every entry in that suffix
 * must be well-formed, and the leftmost of them supplies the origin; otherwise no origin is returned.
 */
final class ForwardedOrigin {

	private ForwardedOrigin() {}

	/**
	 * The outcome of reconstructing an origin from forwarded headers.
	 *
	 * @param origin The reconstructed origin, or {@code null} when refused.
	 * @param leftHosts The parsed hosts of the entries left of the trusted suffix.
	 * @param leftUnparsed Whether any entry left of the trusted suffix carried a host that could not be parsed.
	 * @param reason The refusal reason, or {@code null} on success.
	 */
	record Resolved(Origin origin, List<String> leftHosts, boolean leftUnparsed, BoundaryReason reason) {}

	/**
	 * Resolves the origin from the request.
	 *
	 * @param source The header family to read.
	 * @param hops The size of the trusted suffix.
	 * @param headers Supplies every occurrence of a named header.
	 * @return The outcome.
	 */
	static Resolved resolve(CsrfBoundary.ForwardedSource source, int hops, Function<String,List<String>> headers) {
		// Any source other than FORWARDED reads the X-Forwarded pair.
		return source == CsrfBoundary.ForwardedSource.FORWARDED
			? resolveForwarded(hops, headers)
			: resolveXForwarded(hops, headers);
	}

	/**
	 * Returns whether the forwarded headers claim a host.
	 *
	 * <p>
	 * For {@code X-Forwarded-*}, any {@code X-Forwarded-Host} line counts.  For {@code Forwarded}, any
	 * element carrying a {@code host} parameter counts, and a field that cannot be parsed is treated as
	 * claiming one.  Headers the supplier returns as {@code null} are treated as claiming one.
	 *
	 * @param source The configured header family.
	 * @param headers Supplies every occurrence of a named header.
	 * @return {@code true} if the headers claim a host.
	 */
	static boolean claimsHost(CsrfBoundary.ForwardedSource source, Function<String,List<String>> headers) {
		if (source != CsrfBoundary.ForwardedSource.FORWARDED) {
			var lines = headers.apply("X-Forwarded-Host");
			return lines == null || !lines.isEmpty();
		}
		var lines = headers.apply("Forwarded");
		if (lines == null)
			return true;
		var list = new ArrayList<Element>();
		for (var line : lines)
			if (!tokenize(line == null ? "" : line, list))
				return true;

		for (var e : list) {
			if (e.params().containsKey("host") || e.repeated().contains("host"))
				return true;
		}
		return false;
	}

	private static Resolved refused(BoundaryReason reason) {
		// A refusal never carries left hosts.
		return new Resolved(null, List.of(), false, reason);
	}

	/**
	 * {@code X-Forwarded-*}: entries are the comma-separated values across all lines of each field, and
	 * the two fields must carry the same number of entries.
	 */
	private static Resolved resolveXForwarded(int hops, Function<String,List<String>> headers) {
		var hostLines = headers.apply("X-Forwarded-Host");
		var protoLines = headers.apply("X-Forwarded-Proto");
		// A null list means the field could not be read and counts as malformed. Null is tested
		// before empty so that unreadable and absent stay distinct.
		if (hostLines == null)
			return refused(FORWARDED_HOST_MALFORMED);
		if (protoLines == null)
			return refused(FORWARDED_PROTO_MALFORMED);
		if (hostLines.isEmpty())
			return refused(FORWARDED_HOST_MISSING);
		if (protoLines.isEmpty())
			return refused(FORWARDED_PROTO_MISSING);

		var hostEntries = flatten(hostLines);
		var protoEntries = flatten(protoLines);
		var k = hostEntries.size();

		// Entries are paired by position, so differing counts would pair one hop's host with
		// another hop's proto.
		if (k != protoEntries.size())
			return refused(FORWARDED_HOPS_MISMATCH);

		// With hosts "a.com, b.com, c.com" and hops 2, index 1 (b.com) is selected. Entries 1 and
		// 2 must parse, and a.com goes to leftHosts.
		if (k < hops)
			return refused(FORWARDED_HOPS_INSUFFICIENT);

		// The whole suffix is validated; only the selected entry is used.
		var selected = k - hops;
		Origin result = null;
		for (var i = selected; i < k; i++) {
			// An empty entry, as from "a.com,,b.com", counts as a hop and is refused here if it
			// lies in the suffix.
			var host = parseHost(hostEntries.get(i));
			if (host == null)
				return refused(FORWARDED_HOST_MALFORMED);
			var proto = proto(protoEntries.get(i));
			if (proto == null)
				return refused(FORWARDED_PROTO_MALFORMED);
			if (i == selected)
				result = origin(proto, host);
		}

		// Entries left of the suffix are collected best-effort.
		var left = new ArrayList<String>();
		var unparsed = false;
		// Left entries never refuse the claim; one that fails to parse only sets leftUnparsed.
		for (var i = 0; i < selected; i++) {
			var host = parseHost(hostEntries.get(i));
			if (host != null)
				left.add(host.host());
			else
				unparsed = true;
		}

		return new Resolved(result, left, unparsed, null);
	}

	/**
	 * Splits every line of a field into its comma-delimited entries, each trimmed of spaces and tabs.
	 *
	 * @param lines The field lines.  Never {@code null}; {@code null} lines contribute an empty entry.
	 * @return The entries.  Never {@code null}.
	 */
	private static List<String> flatten(List<String> lines) {
		var entries = new ArrayList<String>();
		for (var line : lines) {
			// A null line gives one empty entry, and "a," gives "a" and "". Each of these counts
			// toward the hop total.
			var s = line == null ? "" : line;
			var start = 0;
			while (true) {
				var comma = s.indexOf(',', start);
				entries.add(trimOws(s.substring(start, comma < 0 ? s.length() : comma)));
				if (comma < 0)
					break;
				start = comma + 1;
			}
		}
		return entries;
	}

	/**
	 * One {@code Forwarded} element.
	 *
	 * @param empty Whether the element carries no parameter.
	 * @param params Every parameter name, lower-cased, mapped to its first value.  Never {@code null}.
	 * @param repeated The parameter names which occurred more than once; later occurrences are discarded
	 *     from {@link #params}.
	 */
	private record Element(boolean empty, Map<String,String> params, java.util.Set<String> repeated) {}

	/** {@code Forwarded}: entries are elements, and each element must carry exactly one {@code host} and {@code proto}. */
	private static Resolved resolveForwarded(int hops, Function<String,List<String>> headers) {
		var lines = headers.apply("Forwarded");
		if (lines == null)
			return refused(FORWARDED_HOST_MALFORMED);
		if (lines.isEmpty())
			return refused(FORWARDED_HOST_MISSING);

		var elements = new ArrayList<Element>();
		for (var line : lines) {
			// One bad line refuses the whole claim, since its elements cannot be counted and every
			// position from the right would shift.
			if (!tokenize(line == null ? "" : line, elements))
				return refused(FORWARDED_HOST_MALFORMED);
		}

		var k = elements.size();
		if (k < hops)
			return refused(FORWARDED_HOPS_INSUFFICIENT);

		var selected = k - hops;
		Origin result = null;
		for (var i = selected; i < k; i++) {
			var e = elements.get(i);
			// An element with no pairs, such as the middle of "host=a,,host=b", counts as a hop
			// but carries nothing.
			if (e.empty())
				return refused(FORWARDED_HOST_MALFORMED);
			// A repeated host or proto is ambiguous and refuses the claim.
			if (e.repeated().contains("host") || e.repeated().contains("proto"))
				return refused(e.repeated().contains("host")
					? FORWARDED_HOST_MALFORMED
					: FORWARDED_PROTO_MALFORMED);
			var hostValue = e.params().get("host");
			if (hostValue == null)
				return refused(FORWARDED_HOST_MISSING);
			var protoValue = e.params().get("proto");
			if (protoValue == null)
				return refused(FORWARDED_PROTO_MISSING);

			var host = parseHost(hostValue);
			if (host == null)
				return refused(FORWARDED_HOST_MALFORMED);
			var proto = proto(protoValue);
			if (proto == null)
				return refused(FORWARDED_PROTO_MALFORMED);
			if (i == selected)
				result = origin(proto, host);
		}

		// Elements left of the suffix are collected best-effort; those without a host are skipped.
		var left = new ArrayList<String>();
		var unparsed = false;
		for (var i = 0; i < selected; i++) {
			// Only the first host value of a left element is used, even when host was repeated.
			var value = elements.get(i).params().get("host");
			if (value != null) {
				var host = parseHost(value);
				if (host != null)
					left.add(host.host());
				else
					unparsed = true;
			}
		}

		return new Resolved(result, left, unparsed, null);
	}

	/**
	 * Tokenizes a {@code Forwarded} field value into its elements:
	 *
	 * <pre>{@code
	 * Forwarded   = element *( OWS "," OWS element )
	 * element     = [ pair ] *( OWS ";" OWS [ pair ] )
	 * pair        = token OWS "=" OWS ( token / quoted-string )
	 * }</pre>
	 *
	 * <p>
	 * A quoted string may not hold a backslash or a control character other than tab.
	 *
	 * @param s The field value.
	 * @param out The elements, appended.
	 * @return Whether the field parsed.
	 */
	private static boolean tokenize(String s, List<Element> out) {
		var n = s.length();
		var i = 0;
		while (true) {
			var params = new LinkedHashMap<String,String>();
			var repeated = new HashSet<String>();
			var any = false;

			// One element: pairs separated by semicolons.
			while (true) {
				i = skipOws(s, i);
				// An empty pair, as in "host=a;;proto=http", is allowed by the grammar and
				// skipped.
				if (i < n && s.charAt(i) != ',' && s.charAt(i) != ';') {
					var nameStart = i;
					while (i < n && isTchar(s.charAt(i)))
						i++;
					if (i == nameStart)
						return false;
					// Names are lower-cased, so "Host" and "host" are one name and a repeat.
					// Values keep their case until parseHost and proto lower-case them.
					var name = s.substring(nameStart, i).toLowerCase(Locale.ROOT);

					i = skipOws(s, i);
					if (i >= n || s.charAt(i) != '=')
						return false;
					i = skipOws(s, i + 1);

					String value;
					if (i < n && s.charAt(i) == '"') {
						var close = i + 1;
						while (close < n && s.charAt(close) != '"') {
							var c = s.charAt(close);
							// With backslash refused no escapes exist, so the text between the
							// quotes is taken as it stands. A value such as "[::1]:8443" needs
							// quotes, since brackets and colons are not tchar.
							if (c == '\\' || (c < ' ' && c != '\t') || c == 0x7f)
								return false;
							close++;
						}
						// An unterminated quote refuses the whole field.
						if (close >= n)
							return false;
						value = s.substring(i + 1, close);
						i = close + 1;
					} else {
						var valueStart = i;
						while (i < n && isTchar(s.charAt(i)))
							i++;
						if (i == valueStart)
							return false;
						value = s.substring(valueStart, i);
					}

					any = true;
					// putIfAbsent keeps the first value; a later duplicate only marks the name.
					if (params.putIfAbsent(name, value) != null)
						repeated.add(name);

					i = skipOws(s, i);
				}
				if (i >= n || s.charAt(i) != ';')
					break;
				i++;
			}

			// After a pair only ';', ',' or the end may follow, so "host=a b" is refused.
			if (i < n && s.charAt(i) != ',')
				return false;
			// An empty field yields one empty element, so it counts as one hop, not zero.
			out.add(new Element(!any, params, repeated));
			if (i >= n)
				break;
			i++;
		}
		return true;
	}

	/** Maps a {@code proto} value to its scheme, or {@code null} when it is neither {@code http} nor {@code https}. */
	private static String proto(String value) {
		var p = value.toLowerCase(Locale.ROOT);
		// The match ignores case, so "HTTPS" gives "https"; anything else, including "ws", gives
		// null.
		return !"http".equals(p) && !"https".equals(p) ? null : p;
	}

	/** Builds the origin, making the scheme's default port explicit. */
	private static Origin origin(String proto, BoundaryChecks.Authority host) {
		// A host with no port under https gets 443.
		return new Origin(proto, host.host(), host.port() >= 0 ? host.port() : BoundaryChecks.defaultPort(proto));
	}

	private static String trimOws(String s) {
		var a = 0;
		var b = s.length();
		while (a < b && (s.charAt(a) == ' ' || s.charAt(a) == '\t'))
			a++;
		while (b > a && (s.charAt(b - 1) == ' ' || s.charAt(b - 1) == '\t'))
			b--;
		return s.substring(a, b);
	}
	
	private static int skipOws(String s, int i) {
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
			i++;
		return i;
	}

	/** RFC 9110 {@code tchar}, the alphabet a {@code token} is drawn from. */
	private static boolean isTchar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
			|| "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
	}

}
