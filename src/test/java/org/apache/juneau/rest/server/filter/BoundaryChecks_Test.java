/*
 * Tests parsing of 'Host' authorities and 'Origin' values. Host names and bracketed IPv6 literals
 * are lower-cased, and a missing port becomes -1. Origins have the scheme's default port filled
 * in, so implicit and explicit default ports compare equal.
 */
package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.rest.server.filter.BoundaryChecks.*;
import static org.junit.jupiter.api.Assertions.*;

import org.apache.juneau.rest.server.filter.BoundaryChecks.Authority;
import org.apache.juneau.rest.server.filter.BoundaryChecks.Origin;
import org.junit.jupiter.api.Test;

class BoundaryChecks_Test {

	@Test
	void hostsAndPorts() {
		assertEquals(new Authority("example.com", 8080), parseHost("Example.COM:8080"));
		assertEquals(new Authority("[::1]", 65535), parseHost("[::1]:65535"));
		// With no port, the port is -1.
		assertEquals(new Authority("[fe80::a:192.0.2.1]", -1), parseHost("[FE80::A:192.0.2.1]"));
		assertEquals(new Authority("192.0.2.1", 1), parseHost("192.0.2.1:1"));
		// The refusals are: null, empty host, space, unclosed bracket, non-IPv6 text in brackets,
		// bad hex, text after the bracket, empty port, six digits, leading zero, non-digit, and a
		// port above 65535.
		for (var bad : new String[] { null, ":80", "a b", "[::1", "[abc]", "[::g]", "[::1]x", "a:", "a:123456", "a:080", "a:8x", "a:65536" })
			assertNull(parseHost(bad), bad);
	}

	@Test
	void origins() {
		assertEquals(new Origin("https", "example.com", 443), parseOrigin("HTTPS://Example.com"));
		assertEquals(new Origin("http", "[::1]", 80), parseOrigin("http://[::1]"));
		assertEquals(parseOrigin("http://a"), parseOrigin("http://a:80"));
		assertNotEquals(parseOrigin("http://a"), parseOrigin("https://a:80"));
		// The literal "null" origin, non-HTTP schemes and any path are all refused.
		for (var bad : new String[] { null, "null", "ftp://a", "https://a/" })
			assertNull(parseOrigin(bad), bad);
		// WebSocket schemes map to their HTTP counterparts without regard to case; other schemes
		// give null.
		assertEquals("https", handshakeScheme("WSS"));
		assertEquals("http", handshakeScheme("ws"));
		assertNull(handshakeScheme("ftp"));
	}
}
