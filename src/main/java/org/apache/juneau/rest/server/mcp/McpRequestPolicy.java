package org.apache.juneau.rest.server.mcp;

import static org.apache.juneau.commons.utils.Shorts.*;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.juneau.http.response.Forbidden;
import org.apache.juneau.http.response.UnsupportedMediaType;
import org.apache.juneau.rest.server.RestRequest;
import org.apache.juneau.rest.server.auth.BearerTokenGuard;

/**
 * Transport security gate for the MCP JSON-RPC endpoint.
 *
 * <p>
 * A request is accepted only when {@code Content-Type} is {@code application/json} and any present
 * {@code Origin} is on the configured allow-list or matches the {@code Host} header.
 *
 * <p>
 * When a token validator is configured, {@link #check} delegates to a {@link BearerTokenGuard}
 * unless a principal attribute has already been set on the servlet request. The Content-Type and
 * Origin checks run before the identity check.
 *
 * <p>
 * When no validator is configured and no principal attribute is present, one of two modes applies:
 * <ul>
 * 	<li><b>Loopback-only (default)</b> - the remote address must be loopback (127/8, {@code ::1},
 * 		{@code 0:0:0:0:0:0:0:1}, or the empty string); other callers receive a 403. A one-time
 * 		WARNING is logged the first time this mode is used.
 * 	<li><b>Explicit opt-in</b> - {@link McpServerConfig#isAllowUnauthenticated()} is true; the
 * 		request is admitted without identity, subject to the Host allow-list.
 * </ul>
 *
 * <p>
 * <b>Forwarding headers:</b> in loopback-only mode, a request carrying a {@code Forwarded},
 * {@code X-Forwarded-For} or {@code X-Forwarded-Host} header is rejected unless
 * {@link McpServerConfig#isTrustProxy()} is true, since a loopback-bound proxy may be forwarding
 * a remote client.
 *
 * <p>
 * Requests admitted through a token validator or an upstream principal attribute skip the Host
 * allow-list check.
 */
final class McpRequestPolicy {

	private static final Logger LOG = Logger.getLogger(McpRequestPolicy.class.getName());

	/** Servlet attribute key filters use to publish the authenticated principal. */
	private static final String PRINCIPAL_ATTR = "juneau.principal";

	/** Fires once per process so operators see the no-auth posture in their logs. */
	private static final AtomicBoolean UNAUTHENTICATED_WARNED = new AtomicBoolean();

	private McpRequestPolicy() {}

	/**
	 * Enforces the transport checks for an incoming request, throwing an exception if it
	 * fails. No-op when the request is acceptable.
	 *
	 * @param config Resolved endpoint config (token validator and authentication options).
	 * @param req The inbound request.
	 * @throws org.apache.juneau.http.response.UnsupportedMediaType Content-Type is not JSON.
	 * @throws org.apache.juneau.http.response.Forbidden Origin is not allowed, an unauthenticated
	 * 	caller is not admitted, or the Host is not allowed.
	 */
	static void check(McpServerConfig config, RestRequest req) {
		// This check runs first, so a non-JSON body gets 415 before any origin or identity work. A
		// missing Content-Type header also fails.
		String ct = req.getHeader("Content-Type");
		if (!isJson(ct))
			throw new UnsupportedMediaType("Content-Type must be application/json.");

		Set<String> allowed = req.getContext().getAllowedOrigins();
		String origin = req.getHeader("Origin");
		String host = req.getHeader("Host");
		// A request with no Origin header, such as a non-browser client, skips the origin check
		// entirely.
		if (origin != null && !originAllowed(allowed, origin, host))
			throw new Forbidden("Origin not allowed.");

		// Returning here means requests admitted through a validator never reach the Host
		// allow-list check below. When an upstream principal attribute is present, the bearer
		// guard is skipped as well.
		if (config.getTokenValidator() != null) {
			if (req.getHttpServletRequest().getAttribute(PRINCIPAL_ATTR) == null)
				new BearerTokenGuard(config.getTokenValidator()).guard(req, req.getResponse());
			return;
		}

		if (req.getHttpServletRequest().getAttribute(PRINCIPAL_ATTR) != null)
			// An upstream filter already admitted the request.
			return;

		if (! config.isAllowUnauthenticated()) {
			// compareAndSet lets exactly one thread log the warning, even when the first requests
			// arrive concurrently.
			if (UNAUTHENTICATED_WARNED.compareAndSet(false, true))
				LOG.warning(() -> "MCP endpoint is serving without authentication; only loopback callers are admitted. "
						+ "Configure a token validator or allowUnauthenticated() to change this.");
			if (! isLoopbackAddress(req.getHttpServletRequest().getRemoteAddr()))
				throw new Forbidden("Authentication required.");
			// This runs only after the remote address has passed as loopback. With trustProxy set,
			// forwarded requests from a loopback proxy are admitted.
			if (! config.isTrustProxy() && hasForwardingHeaders(req))
				throw new Forbidden("Authentication required.");
		}

		// Both unauthenticated modes reach this check. A request with no Host header skips it.
		if (host != null && ! hostAllowed(allowed, host))
			throw new Forbidden("Host not allowed.");
	}

	/**
	 * {@code Forwarded}, {@code X-Forwarded-For}, or {@code X-Forwarded-Host} present?
	 * These are the standard reverse-proxy hints.
	 */
	private static boolean hasForwardingHeaders(RestRequest req) {
		return req.getHeader("Forwarded") != null
			|| req.getHeader("X-Forwarded-For") != null
			|| req.getHeader("X-Forwarded-Host") != null;
	}

	private static boolean isJson(String contentType) {
		if (contentType == null)
			return false;
		// Media-type parameters are dropped before comparing, so "application/json; charset=utf-8"
		// becomes "application/json".
		int i = contentType.indexOf(';');
		String mt = (i < 0 ? contentType : contentType.substring(0, i)).trim();
		return eqic("application/json", mt);
	}

	private static boolean originAllowed(Set<String> allowed, String origin, String host) {
		String o = origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin;
		if (allowed.contains(o))
			return true;
		if (host == null)
			return false;
		try {
			URI u = URI.create(origin);
			if (u.getHost() == null || u.getScheme() == null)
				return false;
			int defaultPort = eqic("https", u.getScheme()) ? 443 : 80;
			String authority = u.getPort() >= 0 && u.getPort() != defaultPort ? u.getHost() + ":" + u.getPort() : u.getHost();
			String suffix = ":" + defaultPort;
			String h = host.endsWith(suffix) ? host.substring(0, host.length() - suffix.length()) : host;
			return eqic(authority, h);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean hostAllowed(Set<String> allowed, String host) {
		String name = hostName(host);
		// Loopback names pass even when the allow-list is empty.
		if (isLoopbackName(name))
			return true;
		for (String o : allowed) {
			try {
				URI u = URI.create(o);
				// Only the host part of each allowed origin is compared, so scheme and port are
				// ignored. Entries that fail to parse are skipped by the catch below.
				if (u.getHost() == null || ! eqic(u.getHost(), name))
					continue;
				return true;
			} catch (IllegalArgumentException ignored) {}
		}
		return false;
	}

	private static String hostName(String host) {
		String h = host.trim();
		// Bracketed IPv6 keeps its brackets, so "[::1]:8080" becomes "[::1]", which is the form
		// isLoopbackName expects. Without a closing bracket, the whole value is returned.
		if (h.startsWith("[")) {
			int e = h.indexOf(']');
			return e < 0 ? h : h.substring(0, e + 1);
		}
		// The last colon separates the port, so "localhost:8080" becomes "localhost". A value with
		// no colon is returned unchanged.
		int c = h.lastIndexOf(':');
		return c < 0 ? h : h.substring(0, c);
	}

	private static boolean isLoopbackName(String name) {
		return eqic("localhost", name)
			|| eq("[::1]", name)
			|| isLoopbackIPv4(name);
	}

	/** Validates that {@code name} is a four-octet loopback IPv4 literal (127.0.0.0/8). */
	private static boolean isLoopbackIPv4(String name) {
		// The limit of -1 keeps trailing empty parts. "127.0.0." therefore splits into four parts
		// and fails the empty-part test below.
		String[] parts = name.split("\\.", -1);
		if (parts.length != 4 || ! eq("127", parts[0]))
			return false;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return false;
			}
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/**
	 * Whether {@code addr} (typically {@code HttpServletRequest.getRemoteAddr()}) is a
	 * loopback address - the trust predicate for the "no authentication wired" path.
	 *
	 * <p>
	 * Recognised forms:
	 * <ul>
	 * 	<li>IPv4 loopback - {@code 127/8} (every octet must be a valid 0-255 integer).</li>
	 * 	<li>IPv6 loopback - {@code ::1} or {@code 0:0:0:0:0:0:0:1}.</li>
	 * 	<li>The empty string.</li>
	 * </ul>
	 *
	 * <p>
	 * Anything else - hostnames, non-loopback IPv6, malformed inputs - is treated as remote.
	 */
	private static boolean isLoopbackAddress(String addr) {
		if (addr == null)
			return false;
		if (addr.isEmpty())
			// An empty remote address is treated as loopback.
			return true;
		return isLoopbackIPv4(addr)
			|| eq("::1", addr)
			|| eq("0:0:0:0:0:0:0:1", addr);
	}
}
