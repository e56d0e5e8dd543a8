/*
 * Tests ForwardedOrigin.resolve, which reads either the Forwarded field or the
 * X-Forwarded-Host/Proto pair through a header lookup function. It takes the entry the given
 * number of hops from the right and returns a Resolved holding the origin, the hosts to its left,
 * whether any left entry was unparseable, and a failure reason. It also tests claimsHost, which
 * tells whether a request asserts any forwarded host.
 */
package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.rest.server.filter.BoundaryReason.*;
import static org.apache.juneau.rest.server.filter.CsrfBoundary.ForwardedSource.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.juneau.rest.server.filter.BoundaryChecks.Origin;
import org.apache.juneau.rest.server.filter.ForwardedOrigin.Resolved;
import org.junit.jupiter.api.Test;

class ForwardedOrigin_Test {

	static Resolved forwarded(int hops, String...lines) {
		// The lookup returns the given lines only for 'Forwarded' and nothing for other names.
		return ForwardedOrigin.resolve(FORWARDED, hops, n -> n.equals("Forwarded") ? Arrays.asList(lines) : List.of());
	}

	static Resolved xForwarded(int hops, List<String> hosts, List<String> protos) {
		var m = Map.of("X-Forwarded-Host", hosts, "X-Forwarded-Proto", protos);
		return ForwardedOrigin.resolve(X_FORWARDED, hops, m::get);
	}

	@Test
	void forwardedField() {
		// Parameter names match without regard to case, the quoted value may hold a bracketed IPv6
		// literal with a port, and proto is lower-cased.
		assertEquals(new Origin("https", "[::1]", 8443), forwarded(1, "for=x;Host=\"[::1]:8443\";proto=HTTPS").origin());
		var r = forwarded(1, "host=a;proto=http, host=\"b:99\"", "host=\"c d\";proto=http, ;;host=e;proto=http");
		// The elements are a, "b:99", "c d" and e; with one hop the rightmost, e, is chosen, and
		// empty ';;' parameters are skipped.
		assertEquals(new Origin("http", "e", 80), r.origin());
		// Left hosts lose their port and need no proto; "c d" cannot be parsed, so it is left out
		// and flagged below.
		assertEquals(List.of("a", "b"), r.leftHosts());
		assertTrue(r.leftUnparsed());
		// Two elements are too few for three hops.
		assertEquals(FORWARDED_HOPS_INSUFFICIENT, forwarded(3, "host=a;proto=http,host=b;proto=http").reason());
		assertEquals(FORWARDED_HOST_MALFORMED, forwarded(1, "host=a;host=b;proto=http").reason());
		assertEquals(FORWARDED_PROTO_MALFORMED, forwarded(1, "host=a;proto=http;proto=https").reason());
		// Only http and https are accepted as proto.
		assertEquals(FORWARDED_PROTO_MALFORMED, forwarded(1, "host=a;proto=ws").reason());
		assertEquals(FORWARDED_PROTO_MISSING, forwarded(1, "host=a").reason());
		assertEquals(FORWARDED_HOST_MISSING, forwarded(1, "proto=http").reason());
		assertEquals(FORWARDED_HOST_MISSING, forwarded(1).reason());
		// Malformed: an unquoted space, an unclosed quote, a backslash escape, an empty name or
		// value, a trailing comma, and an unquoted bracket or colon.
		for (var bad : new String[] { "host=a b;proto=http", "host=\"a;proto=http", "host=\"a\\b\";proto=http", "=a", "host=;proto=http", "host=a;proto=http,", "host=[::1];proto=http", "host=b:99;proto=http" })
			assertEquals(FORWARDED_HOST_MALFORMED, forwarded(1, bad).reason(), bad);
		// A HOST parameter in any element, in any case, is a claim.
		assertTrue(ForwardedOrigin.claimsHost(FORWARDED, n -> List.of("for=a, HOST=b")));
		assertFalse(ForwardedOrigin.claimsHost(FORWARDED, n -> List.of("for=a;proto=http")));
		// An unparseable line still counts as a claim.
		assertTrue(ForwardedOrigin.claimsHost(FORWARDED, n -> List.of("for=\"a")));
	}

	@Test
	void xForwardedPair() {
		// Lines join into hosts x, b:8080, c and protos http, https, http with blanks trimmed; two
		// hops pick b:8080 with https.
		var r = xForwarded(2, List.of("x, b:8080", "c"), List.of("http,https", " http"));
		assertEquals(new Origin("https", "b", 8080), r.origin());
		assertEquals(List.of("x"), r.leftHosts());
		// Host and proto lists of different lengths are refused.
		assertEquals(FORWARDED_HOPS_MISMATCH, xForwarded(1, List.of("a, b"), List.of("http")).reason());
		// The trailing comma leaves an empty host entry.
		assertEquals(FORWARDED_HOST_MALFORMED, xForwarded(1, List.of("a,"), List.of("http,http")).reason());
		assertEquals(FORWARDED_HOST_MISSING, xForwarded(1, List.of(), List.of("http")).reason());
		assertEquals(FORWARDED_PROTO_MISSING, xForwarded(1, List.of("a"), List.of()).reason());
		// A null lookup result is treated as malformed, not missing.
		assertEquals(FORWARDED_HOST_MALFORMED, ForwardedOrigin.resolve(X_FORWARDED, 1, n -> null).reason());
		// Even an empty value is a claim; the next line shows that having no values is not.
		assertTrue(ForwardedOrigin.claimsHost(X_FORWARDED, n -> List.of("")));
		assertFalse(ForwardedOrigin.claimsHost(X_FORWARDED, n -> List.of()));
	}
}
