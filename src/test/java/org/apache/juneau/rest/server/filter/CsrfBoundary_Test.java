/*
 * Exercises CsrfBoundary, which judges a servlet request or a WebSocket handshake and returns the
 * shared ALLOWED result or a refusal carrying a BoundaryReason and an HTTP status. Requests are
 * TestRequest objects whose fields and headers are changed between checks. The token() helper asks
 * the boundary for a token and puts it in the configured header, so a test that should get past
 * the token check calls it first. The tests cover Origin and Sec-Fetch-Site matching, the
 * non-browser modes, method override, host allow-lists, trusted forwarding headers and peers,
 * handshakes, token sources, and builder validation.
 */
package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.rest.server.filter.BoundaryReason.*;
import static org.apache.juneau.rest.server.filter.BoundaryResult.ALLOWED;
import static org.apache.juneau.rest.server.filter.CsrfBoundary.ForwardedSource.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.juneau.rest.server.filter.CsrfBoundary.NonBrowser;
import org.apache.juneau.rest.server.filter.CsrfBoundary.OriginSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CsrfBoundary_Test {

	/**
	 * A boundary with all defaults, shared by the tests that configure nothing.
	 */
	static final CsrfBoundary DEFAULT = CsrfBoundary.create().build();

	static TestRequest post() {
		return new TestRequest("POST", "example.com");
	}

	/** Adds the token the boundary hands out for the request. */
	static TestRequest token(CsrfBoundary b, TestRequest r) {
		// tokenFor sees a fresh proxy of the same request, so a per-session source may create a
		// session here, and later checks read it back from r.sessionId.
		return r.h(b.csrfHeader(), b.tokenFor(r.get()));
	}

	/**
	 * A passing request yields a null reason, which is why tests assert null to mean allowed.
	 */
	static BoundaryReason reason(CsrfBoundary b, TestRequest r) {
		return b.check(r.get()).reason();
	}

	@Test
	void safeMethodPassesAndPostNeedsToken() {
		var b = CsrfBoundary.create().build();
		// GET is a safe method, so it passes with neither Origin nor token.
		assertSame(ALLOWED, b.check(new TestRequest("GET", "example.com").get()));
		var r = post().h("Origin", "https://example.com");
		var req = r.get();
		// The token is taken before any check, and the same proxy is reused; because the proxy
		// reads the fields live, the header added below makes this very object pass.
		var token = b.tokenFor(req);
		var refused = b.check(req);
		assertEquals(CSRF_TOKEN_MISSING, refused.reason());
		assertEquals(403, refused.status());
		r.h(b.csrfHeader(), token);
		assertSame(ALLOWED, b.check(req));
	}

	@Test
	void originAndFetchSite() {
		var b = DEFAULT;
		// The host differs here; on the next line only the scheme differs, since the request
		// scheme is https.
		assertEquals(ORIGIN_MISMATCH, reason(b, post().h("Origin", "https://evil.com")));
		assertEquals(ORIGIN_MISMATCH, reason(b, post().h("Origin", "http://example.com")));
		// Two Origin values are refused even when both match.
		assertEquals(ORIGIN_MISMATCH, reason(b, post().h("Origin", "https://example.com", "https://example.com")));
		// "NULL" is recognised without regard to case.
		assertEquals(ORIGIN_NULL, reason(b, post().h("Origin", "NULL")));
		// A cross-site fetch is refused even before a token would be asked for.
		assertEquals(FETCH_SITE_NOT_SAME_ORIGIN, reason(b, post().h("Sec-Fetch-Site", "cross-site")));
		// Only same-origin is accepted; same-site fails even with a matching Origin and a valid
		// token.
		assertEquals(FETCH_SITE_NOT_SAME_ORIGIN, reason(b, token(b, post().h("Origin", "https://example.com").h("Sec-Fetch-Site", "same-site"))));
		// With no Origin, Sec-Fetch-Site: same-origin stands in for it.
		assertNull(reason(b, token(b, post().h("Sec-Fetch-Site", "same-origin"))));
		// The scheme's default port is made explicit on both sides.
		assertNull(reason(b, token(b, post().h("Origin", "https://example.com:443"))));
		// HTTP/2 without 'Host': one is made from the server name, an IPv6 literal bracketed.
		var h2 = new TestRequest("POST", null).h("Host").h("Origin", "https://[::1]:8443");
		// From the fields below, the made-up 'Host' is [::1]:8443, and it matches the Origin.
		h2.protocol = "HTTP/2.0";
		h2.serverName = "::1";
		h2.serverPort = 8443;
		assertNull(reason(b, token(b, h2)));
		h2.protocol = "HTTP/1.1";
		// The same request under HTTP/1.1 gets no made-up host.
		assertEquals(HOST_MISSING, b.check(h2.get()).reason());
		// post() already set Host, so this adds a second value; two Host values count as
		// malformed.
		assertEquals(HOST_MALFORMED, reason(b, post().h("Host", "other.com").h("Origin", "https://example.com")));
		// Under CONTAINER the server's own origin is the container's, whatever 'Host' says.
		var c = CsrfBoundary.create().originSource(OriginSource.CONTAINER).build();
		var r = post().h("Origin", "https://example.com");
		r.serverName = "internal";
		r.serverPort = 8443;
		assertEquals(ORIGIN_MISMATCH, reason(c, r));
		// h("Origin") with no values removes the old Origin before the new one is added.
		assertNull(reason(c, token(c, r.h("Origin").h("Origin", "https://internal:8443"))));
		// Adding "x" gives two Host values, which is malformed even though CONTAINER ignores Host
		// for the origin.
		assertEquals(HOST_MALFORMED, reason(c, r.h("Host", "x")));
	}

	@Test
	void nonBrowserModesAndMethodOverride() {
		// REJECT refuses a POST without Origin even when its content type is not one a form can
		// send.
		assertEquals(ORIGIN_MISSING, reason(CsrfBoundary.create().nonBrowser(NonBrowser.REJECT).build(), post().h("Content-Type", "application/json")));
		var t = CsrfBoundary.create().nonBrowser(NonBrowser.REQUIRE_TOKEN).build();
		// REQUIRE_TOKEN lets a POST go without Origin but still requires the token; the next line
		// passes with a token and no Content-Type.
		assertEquals(CSRF_TOKEN_MISSING, reason(t, post().h("Content-Type", "application/json")));
		assertNull(reason(t, token(t, post())));
		// ADMIT_NON_SIMPLE, the default: only what a browser form could not send passes, and without a token.
		var b = DEFAULT;
		// Parameters after the media type do not hide a form-sendable type.
		assertEquals(SIMPLE_REQUEST_WITHOUT_ORIGIN, reason(b, post().h("Content-Type", "text/plain; charset=utf-8")));
		// If any of several Content-Type values is form-sendable, the request is refused.
		assertEquals(SIMPLE_REQUEST_WITHOUT_ORIGIN, reason(b, post().h("Content-Type", "application/json", "text/plain")));
		// JSON cannot come from a plain form, so it passes without Origin or token.
		assertNull(reason(b, post().h("Content-Type", "application/json")));
		// A DELETE with no Content-Type passes under the default mode.
		assertNull(reason(b, new TestRequest("DELETE", "example.com")));
		var j = CsrfBoundary.create().requireJson(true).build();
		var notJson = j.check(new TestRequest("PUT", "example.com").h("Content-Type", "text/plain").get());
		assertEquals(CONTENT_TYPE_NOT_JSON, notJson.reason());
		// The wrong content type gets 415 rather than 403.
		assertEquals(415, notJson.status());
		// Safety follows the effective method; the simple-request test follows the wire method.
		assertSame(ALLOWED, b.check(post().h("X-HTTP-Method-Override", "get").get()));
		var get = new TestRequest("GET", "example.com");
		get.query = "a=1&method=delete";
		// The query parameter makes the effective method DELETE, which is unsafe, while the wire
		// GET still counts as a simple request without Origin.
		assertEquals(SIMPLE_REQUEST_WITHOUT_ORIGIN, reason(b, get));
		get.query = "method=";
		// An empty method= value is ignored, so the request stays a GET.
		assertSame(ALLOWED, b.check(get.get()));
	}

	@Test
	void requireJsonAndAllowedHosts() {
		// Allowed hosts are stored lower-cased; the IPv6 literal must be given in brackets.
		var b = CsrfBoundary.create().requireJson(true).allowedHosts("Example.com", "[::1]").build();
		var r = token(b, post().h("Origin", "https://example.com"));
		assertEquals(CONTENT_TYPE_NOT_JSON, reason(b, r.h("Content-Type", "text/plain")));
		// The Content-Type is replaced; a charset parameter does not stop it from counting as
		// JSON.
		assertNull(reason(b, r.h("Content-Type").h("Content-Type", "application/json; charset=utf-8")));
		var other = b.check(new TestRequest("GET", "other.com").get());
		assertEquals(HOST_NOT_ALLOWED, other.reason());
		// A host outside the allow-list gets 421, even on a safe method.
		assertEquals(421, other.status());
		// Matching ignores case and the port.
		assertSame(ALLOWED, b.check(new TestRequest("GET", "EXAMPLE.com:8080").get()));
		assertSame(ALLOWED, b.check(new TestRequest("GET", "[::1]:80").get()));
		var missing = b.check(new TestRequest("GET", null).h("Host").get());
		assertEquals(HOST_MISSING, missing.reason());
		// A missing Host gets 400.
		assertEquals(400, missing.status());
		// The space makes the single Host value unparseable.
		assertEquals(HOST_MALFORMED, reason(b, new TestRequest("GET", "a b")));
		// Without a restriction, a safe method needs no usable 'Host'.
		assertSame(ALLOWED, DEFAULT.check(new TestRequest("GET", "a b").get()));
	}

	@Test
	void forwardedHeaders() {
		// With X_FORWARDED trusted, the origin comes from X-Forwarded-Host and X-Forwarded-Proto
		// instead of Host backend:8080.
		var x = CsrfBoundary.create().trustedForwarding(X_FORWARDED).build();
		var r = token(x, new TestRequest("POST", "backend:8080").h("Origin", "https://example.com").h("X-Forwarded-Host", "example.com"));
		assertEquals(FORWARDED_PROTO_MISSING, reason(x, r));
		assertNull(reason(x, r.h("X-Forwarded-Proto", "https")));
		// A safe request that claims no forwarded host passes on its own Host.
		assertSame(ALLOWED, x.check(new TestRequest("GET", "backend").get()));
		// Two trusted hops: the second entry from the right names the origin.
		var x2 = CsrfBoundary.create().trustedForwarding(X_FORWARDED).trustedHops(2).build();
		var r2 = token(x2, new TestRequest("POST", "backend").h("Origin", "https://example.com"));
		assertNull(reason(x2, r2.h("X-Forwarded-Host", "evil.com, example.com", "proxy").h("X-Forwarded-Proto", "http, https, http")));
		// Each header is replaced by a single entry, which is too few for two hops.
		assertEquals(FORWARDED_HOPS_INSUFFICIENT, reason(x2, r2.h("X-Forwarded-Host").h("X-Forwarded-Proto").h("X-Forwarded-Host", "example.com").h("X-Forwarded-Proto", "https")));
		var f = CsrfBoundary.create().trustedForwarding(FORWARDED).build();
		var r3 = token(f, new TestRequest("POST", "backend").h("Origin", "https://example.com"));
		// The for= parameter plays no part; host and proto make the origin.
		assertNull(reason(f, r3.h("Forwarded", "for=192.0.2.1;host=example.com;proto=https")));
		// The forwarded origin names another host, and the container's own host stands left of it.
		var r4 = token(f, new TestRequest("POST", "backend").h("Origin", "https://example.com"));
		assertEquals(FORWARDED_CONTAINER_MISMATCH, reason(f, r4.h("Forwarded", "host=backend;proto=http, host=example.com;proto=https")));
		// Under CONTAINER the forwarded origin must be the container's.
		var c = CsrfBoundary.create().trustedForwarding(FORWARDED).originSource(OriginSource.CONTAINER).build();
		// The default container fields are https, example.com and 443, which equal the forwarded
		// origin.
		var r5 = token(c, new TestRequest("POST", "backend").h("Origin", "https://example.com").h("Forwarded", "host=example.com;proto=https"));
		assertNull(reason(c, r5));
		r5.serverPort = 8443;
		// Port 8443 makes the container's origin differ from the forwarded one.
		assertEquals(FORWARDED_CONTAINER_MISMATCH, reason(c, r5));
	}

	@Test
	void trustedProxies() {
		var b = CsrfBoundary.create().trustedForwarding(X_FORWARDED).trustedProxies("10.0.0.0/8").build();
		var r = token(b, new TestRequest("POST", "backend").h("Origin", "https://example.com").h("X-Forwarded-Host", "example.com").h("X-Forwarded-Proto", "https"));
		r.remoteAddr = "10.200.0.1";
		assertNull(reason(b, r));
		r.remoteAddr = "11.0.0.1";
		var refused = b.check(r.get());
		// A peer outside the range that sends forwarded headers is refused with 403.
		assertEquals(FORWARDED_PEER_NOT_TRUSTED, refused.reason());
		assertEquals(403, refused.status());
		// A peer outside the ranges that claims no forwarded host is judged on its own 'Host'.
		assertNull(reason(b, token(b, post().h("Origin", "https://example.com"))));
	}

	@Test
	void handshakes() throws Exception {
		var b = DEFAULT;
		// wss maps to https, which matches the Origin scheme.
		assertSame(ALLOWED, b.checkHandshake("wss", List.of("example.com"), List.of("https://example.com"), List.of()));
		assertEquals(ORIGIN_MISMATCH, b.checkHandshake("ws", List.of("example.com"), List.of("https://example.com"), List.of()).reason());
		// ftp has no HTTP counterpart, so no origin can match.
		assertEquals(ORIGIN_MISMATCH, b.checkHandshake("ftp", List.of("example.com"), List.of("https://example.com"), List.of()).reason());
		assertEquals(ORIGIN_MISSING, b.checkHandshake("wss", List.of("example.com"), List.of(), List.of()).reason());
		assertEquals(ORIGIN_NULL, b.checkHandshake("wss", List.of("example.com"), List.of("null"), List.of()).reason());
		// Two host values are malformed, as with servlet requests.
		assertEquals(HOST_MALFORMED, b.checkHandshake("wss", List.of("a", "b"), List.of("https://a"), List.of()).reason());
		// Map form: header names in any case; without 'Host' one is made from the request URI.
		Map<String,List<String>> h = Map.of("origin", List.of("http://example.com:8080"), "Sec-Fetch-Site", List.of("same-origin"));
		var hosts = HandshakeHosts.of(h, URI.create("ws://example.com:8080/socket"));
		// The host is taken from the URI's authority, port kept.
		assertEquals(new HandshakeHosts(List.of("example.com:8080"), true), hosts);
		// ws maps to http, and port 8080 matches the Origin.
		assertSame(ALLOWED, b.checkHandshake("ws", hosts, h));
		Map<String,List<String>> upgrade = Map.of("Upgrade", List.of("websocket"), "Origin", List.of("http://example.com"));
		// This map carries Upgrade but no Host, and it is refused as HOST_MISSING although a URI
		// is given.
		assertEquals(HOST_MISSING, b.checkHandshake("ws", HandshakeHosts.of(upgrade, URI.create("ws://example.com/")), upgrade).reason());
		Map<String,List<String>> cross = Map.of("Host", List.of("example.com"), "Origin", List.of("http://example.com"), "sec-fetch-site", List.of("cross-site"));
		// The lower-case header name is still found; a null URI is enough when Host is present.
		assertEquals(FETCH_SITE_NOT_SAME_ORIGIN, b.checkHandshake("ws", HandshakeHosts.of(cross, null), cross).reason());
		// Forwarded handshakes: believed only from a trusted peer, and only in the map forms.
		var f = CsrfBoundary.create().trustedForwarding(X_FORWARDED).trustedProxies("10.0.0.0/8").allowedHosts("example.com").build();
		Map<String,List<String>> fh = Map.of("Host", List.of("backend"), "Origin", List.of("https://example.com"), "X-Forwarded-Host", List.of("example.com"), "X-Forwarded-Proto", List.of("https"));
		var fhosts = HandshakeHosts.of(fh, null);
		// The peer is inside the trusted range, so the forwarded host example.com is used and
		// passes the allow-list.
		assertSame(ALLOWED, f.checkHandshake("ws", fhosts, fh, InetAddress.getByName("10.0.0.7")));
		// Without a peer address the forwarded headers are not believed.
		assertEquals(FORWARDED_PEER_NOT_TRUSTED, f.checkHandshake("ws", fhosts, fh).reason());
		// The list form carries no forwarded headers, so a boundary expecting them finds no
		// forwarded host.
		assertEquals(FORWARDED_HOST_MISSING, f.checkHandshake("ws", List.of("backend"), List.of("https://example.com"), List.of()).reason());
		// Without trusted forwarding, Host backend is judged directly and is not on the
		// allow-list.
		assertEquals(421, CsrfBoundary.create().allowedHosts("example.com").build().checkHandshake("ws", fhosts, fh).status());
	}

	@Test
	void tokenSources() {
		// Both boundaries below draw on one per-process source, so each accepts the other's
		// tokens.
		var shared = CsrfTokens.perProcess(SynchronizerToken.generate());
		var a = CsrfBoundary.create().tokens(shared).build();
		// Surrounding blanks in the header name are trimmed.
		var b = CsrfBoundary.create().tokens(shared).csrfHeader(" X-Token ").build();
		var r = post().h("Origin", "https://example.com");
		var token = a.tokenFor(r.get());
		// Each call issues a different token.
		assertNotEquals(token, a.tokenFor(r.get()));
		assertNull(reason(b, r.h("X-Token", token)));
		// Per-process tokens need no session.
		assertNull(r.sessionId);
		// A source with a freshly generated secret rejects the token.
		assertEquals(CSRF_TOKEN_MISMATCH, reason(CsrfBoundary.create().csrfHeader("X-Token").tokens(CsrfTokens.perProcess()).build(), r));
		// A second X-Token value is added, and two values are refused.
		assertEquals(CSRF_TOKEN_MISMATCH, reason(b, r.h("X-Token", token)));
		// perProcess refuses this SynchronizerToken.
		assertThrows(IllegalArgumentException.class, () -> CsrfTokens.perProcess(new SynchronizerToken("AB".repeat(32))));
		// Per session: the token is bound to a session created for it, unless createSessions(false).
		var key = new byte[32];
		var s1 = CsrfBoundary.create().tokens(CsrfTokens.perSession().key(key)).build();
		var s2 = CsrfBoundary.create().tokens(CsrfTokens.perSession().key(key)).createSessions(false).build();
		var r1 = token(s1, post().h("Origin", "https://example.com"));
		// The token was bound to a session created when it was issued.
		assertNotNull(r1.sessionId);
		assertNull(reason(s2, r1));
		// The default boundary has its own token source, so the token does not verify.
		assertEquals(CSRF_TOKEN_MISMATCH, reason(CsrfBoundary.create().build(), r1));
		r1.sessionId = "another";
		// A different session id breaks the binding.
		assertEquals(CSRF_TOKEN_MISMATCH, reason(s1, r1));
		var r2 = token(s2, post().h("Origin", "https://example.com"));
		// createSessions(false) issues the token without creating a session, and s1 accepts that
		// token below.
		assertNull(r2.sessionId);
		assertNull(reason(s1, r2));
		// A key one byte short of 32 is refused.
		assertThrows(IllegalArgumentException.class, () -> CsrfTokens.perSession().key(new byte[31]));
	}

	@Test
	void builderRefusals() {
		var c = CsrfBoundary.create();
		// The builder refuses: zero hops, a host with a port, a blank host, an unbracketed IPv6
		// host, a blank header, null tokens or nonBrowser, and non-range proxy text. At build time
		// it refuses hops or proxies without trusted forwarding, and the last forwarding
		// combination.
		for (Executable e : List.<Executable>of(() -> c.trustedHops(0), () -> c.allowedHosts("example.com:80"),
				() -> c.allowedHosts(" "), () -> c.allowedHosts("::1"), () -> c.csrfHeader(" "), () -> c.tokens(null), () -> c.nonBrowser(null),
				() -> c.trustedProxies("example.com"),
				() -> CsrfBoundary.create().trustedHops(2).build(), () -> CsrfBoundary.create().trustedProxies("10.0.0.1").build(),
				() -> CsrfBoundary.create().trustedForwarding(FORWARDED).trustedProxies("::1").originSource(OriginSource.CONTAINER).build()))
			assertThrows(IllegalArgumentException.class, e);
		// Duplicates collapse after lower-casing, and the refused allowedHosts calls above left
		// nothing in the set.
		assertEquals(Set.of("example.com", "[::1]"), c.allowedHosts("Example.com", "[::1]", "example.com").build().allowedHosts());
	}
}
