package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.commons.utils.Shorts.iaex;
import static org.apache.juneau.commons.utils.Shorts.reqnn;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.defaultPort;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.handshakeScheme;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.headerValues;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.hostValues;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.isJson;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.isSafelistedType;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.isSynthesisedHost;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.parseHost;
import static org.apache.juneau.rest.server.filter.BoundaryChecks.parseOrigin;
import static org.apache.juneau.rest.server.filter.BoundaryReason.*;
import static org.apache.juneau.rest.server.filter.BoundaryResult.ALLOWED;
import static org.apache.juneau.rest.server.filter.ForwardedOrigin.claimsHost;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.juneau.rest.server.MethodSafety;
import org.apache.juneau.rest.server.filter.BoundaryChecks.Authority;
import org.apache.juneau.rest.server.filter.BoundaryChecks.Origin;
import org.apache.juneau.rest.server.filter.ForwardedOrigin.Resolved;

/**
 * A cross-origin request boundary that compares a state-changing request's {@code Origin} header with this server's
 * own origin.
 *
 * <p>
 * The decision is made in stages.  The request's {@code Host} (or the trusted forwarding headers) gives the server's
 * own origin, and a host name outside {@link #allowedHosts() allowedHosts} is refused with HTTP 421.  Safe methods then
 * pass.  For the rest, a present {@code Origin} must be a single header equal to the server's own origin, and must not
 * be the opaque {@code null} value.  A present {@code Sec-Fetch-Site} must be a single {@code same-origin} value.
 *
 * <p>
 * A request carrying neither {@code Origin} nor {@code Sec-Fetch-Site} is handled as set by
 * {@link Builder#nonBrowser(NonBrowser)}.  Requests that reach the browser check must carry a valid token in the
 * {@link #csrfHeader() csrfHeader} header.
 *
 * <h5 class='section'>See Also:</h5><ul>
 *  <li class='jc'>{@link BoundaryReason}
 *  <li class='jc'>{@link CsrfTokens}
 * </ul>
 */
public class CsrfBoundary implements RequestBoundary {

	/** How a state-changing request carrying neither {@code Origin} nor {@code Sec-Fetch-Site} is handled. */
	public enum NonBrowser {

		/** Such a request is refused. */
		REJECT,

		/** Such a request must carry the token in {@link CsrfBoundary#csrfHeader() csrfHeader}. */
		REQUIRE_TOKEN,

		/**
		 * Such a request is admitted only when a browser form could not have sent it: its method is not {@code GET},
		 * {@code HEAD} or {@code POST}, or it carries a single {@code Content-Type} that is not a CORS-safelisted type.
		 * Otherwise it is refused.
		 *
		 * <p>
		 * This is the default.
		 */
		ADMIT_NON_SIMPLE
	}

	/**
	 * Where the server's own origin comes from.
	 *
	 * <p>
	 * The comparison is always of {@code Origin} with the <i>server's own</i> origin, never with the request's.
	 */
	public enum OriginSource {

		/**
		 * Reconstruct the origin from the {@code Host} header and the container's scheme.
		 *
		 * <p>
		 * This is the default.
		 */
		HOST_HEADER,

		/**
		 * Take the origin from the container's {@code getScheme}, {@code getServerName} and {@code getServerPort}.  The
		 * {@code Host} header must still be well-formed, but its value is not used.
		 */
		CONTAINER
	}

	/**
	 * Which forwarding headers, if any, the server's own origin is taken from.
	 *
	 * <p>
	 * Takes its hops from {@link Builder#trustedHops}.  The forwarded origin is still cross-checked against the
	 * container's own view of the request.
	 */
	public enum ForwardedSource {

		/** No forwarding header is read. */
		NONE,

		/** Read {@code X-Forwarded-Host}, with {@code X-Forwarded-Proto} beside it. */
		X_FORWARDED,

		/** Read RFC 7239 {@code Forwarded}. */
		FORWARDED
	}

	private static final Logger LOG = Logger.getLogger(CsrfBoundary.class.getName());

	/**
	 * Upper case, matching the uppercased wire method in isNonSimple.
	 */
	private static final Set<String> SIMPLE_METHODS = Set.of("GET", "HEAD", "POST");

	/**
	 * Number of token-less requests from this server's own origin after which a warning is logged.
	 */
	private static final int MISSING_TOKEN_WARN_AT = 10;

	/** Maximum length of a logged value. */
	private static final int MAX_LOGGED = 200;

	/**
	 * These are static, so each near-miss warning is logged at most once across all instances
	 * until resetWarnings.
	 */
	private static final AtomicBoolean SCHEME_WARNED = new AtomicBoolean();
	private static final AtomicBoolean PORT_WARNED = new AtomicBoolean();
	private static final AtomicInteger MISSING_FROM_OWN_ORIGIN = new AtomicInteger();

	private final CsrfTokens tokens;
	private final NonBrowser nonBrowser;
	private final OriginSource originSource;
	private final boolean requireJson;
	private final Set<String> allowedHosts;
	private final String csrfHeader;
	private final boolean createSessions;
	private final ForwardedSource trustedForwarding;
	private final int trustedHops;
	private final PeerRanges trustedProxies;

	/**
	 * Creates an instance from the specified builder.
	 *
	 * @param builder The builder to copy from.  Must not be <jk>null</jk>.
	 */
	protected CsrfBoundary(Builder builder) {
		reqnn("builder", builder);
		// Without an explicit token source, each built boundary gets its own per-session source.
		this.tokens = builder.tokens != null ? builder.tokens : CsrfTokens.perSession();
		this.nonBrowser = builder.nonBrowser;
		this.originSource = builder.originSource;
		this.requireJson = builder.requireJson;
		// This is an immutable copy, so later builder calls do not change a built boundary.
		this.allowedHosts = Set.copyOf(builder.allowedHosts);
		this.csrfHeader = builder.csrfHeader;
		this.createSessions = builder.createSessions;
		this.trustedForwarding = builder.trustedForwarding;
		this.trustedHops = builder.trustedHops;
		this.trustedProxies = builder.trustedProxies;
	}

	/**
	 * Starts building a boundary.  Unless {@link Builder#tokens(CsrfTokens)} is set, tokens are derived per session.
	 *
	 * @return A new builder.  Never <jk>null</jk>.
	 */
	public static Builder create() { return new Builder(); }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoundaryResult check(HttpServletRequest req) {
		reqnn("req", req);
		// Safety is judged on the effective method. isNonSimple reads req.getMethod() instead, so
		// the simple-request test follows the method on the wire.
		var method = MethodSafety.effectiveMethod(req.getMethod(), req.getQueryString(), req::getHeader);

		// A host name this server does not answer to is refused before any origin comparison.
		var hosts = hostValues(req);
		Origin self;
		if (trustedForwarding == ForwardedSource.NONE) {
			self = hosts.size() == 1 ? selfOrigin(req, parseHost(hosts.get(0))) : null;
		} else if (MethodSafety.isSafe(method) && allowedHosts.isEmpty()) {
			return ALLOWED;
		} else if (trustedProxies != null && ! trustedProxies.contains(req.getRemoteAddr())) {
			// A request not from a trusted proxy may not use the forwarding headers: they could have been written by the
			// client itself.  One that carries a forwarded host is refused; otherwise the origin comes from the request.
			if (claimsHost(trustedForwarding, name -> forwardedLines(req, name)))
				return refuse(req, method, FORWARDED_PEER_NOT_TRUSTED, 403, forwardedMessage(FORWARDED_PEER_NOT_TRUSTED));

			self = hosts.size() == 1 ? selfOrigin(req, parseHost(hosts.get(0))) : null;
		} else {
			var s = forwardedSelf(req, method, hosts);
			if (s.refusal() != null)
				return s.refusal();
			self = s.origin();
		}
		// The allowed-host test runs before the safe-method pass, so a safe request to an unlisted
		// host still gets 421. With a restriction set, an unusable Host gives 400 even for a safe
		// method.
		if (! allowedHosts.isEmpty()) {
			if (self == null)
				return hostFailure(req, method, hosts);
			if (! allowedHosts.contains(self.host()))
				return refuse(req, method, HOST_NOT_ALLOWED, 421, "Request 'Host' is not a host name this server answers to.");
		}
		if (MethodSafety.isSafe(method))
			return ALLOWED;

		// Without a restriction, a missing or malformed Host is refused only for state-changing
		// methods.
		if (self == null)
			return hostFailure(req, method, hosts);

		var origins = headerValues(req, "Origin");
		var fetchSites = headerValues(req, "Sec-Fetch-Site");
		var originMatched = false;
		if (! origins.isEmpty()) {
			// The opaque value is recognised only as a single header, in any letter case.
			if (origins.size() == 1 && "null".equalsIgnoreCase(origins.get(0)))
				return refuse(req, method, ORIGIN_NULL, 403, "A state-changing request must not carry an opaque 'null' value in 'Origin'.");

			// More than one Origin header leaves parsed null, so it is refused as a mismatch,
			// never as ORIGIN_NULL.
			var parsed = origins.size() == 1 ? parseOrigin(origins.get(0)) : null;
			if (parsed == null || ! parsed.equals(self)) {
				if (parsed != null)
					warnNearMiss(parsed, self);
				return refuse(req, method, ORIGIN_MISMATCH, 403, "Request 'Origin' must be a single header naming this server's own origin.");
			}
			// When both headers are present, Origin must match and Sec-Fetch-Site must also be
			// same-origin.
			if (! fetchSites.isEmpty() && ! isSameOriginFetch(fetchSites))
				return refuseFetchSite(req, method);
			originMatched = true;
		} else if (! fetchSites.isEmpty()) {

			// Without an 'Origin', a present 'Sec-Fetch-Site' must be a single 'same-origin' value.
			if (! isSameOriginFetch(fetchSites))
				return refuseFetchSite(req, method);
		} else {
			switch (nonBrowser) {
				case REJECT:
					return refuse(req, method, ORIGIN_MISSING, 403, "A state-changing request must carry an 'Origin' header.");
				case REQUIRE_TOKEN:
					// REQUIRE_TOKEN falls through to checkBrowser with originMatched false, so
					// these requests are not counted toward the missing-token warning.
					break;
				default:

					// With neither 'Origin' nor 'Sec-Fetch-Site', only a request a browser form could not have sent is
					// admitted: a method other than GET, HEAD or POST, or a single 'Content-Type' that is not
					// CORS-safelisted.
					if (! isNonSimple(req))
						return refuse(req, method, SIMPLE_REQUEST_WITHOUT_ORIGIN, 403,
							"A state-changing request with no 'Origin' header must use a method other than GET, HEAD or POST, or carry a single "
								+ "'Content-Type' that is not a form type.");

					// This branch never reaches checkBrowser, so no token is asked for. Only
					// requireJson can still refuse, with 415.
					return requireJson && ! isSingleJson(req) ? refuseNotJson(req, method) : ALLOWED;
			}
		}

		return checkBrowser(req, method, originMatched);
	}

	/**
	 * Returns whether the specified value parses as an origin.
	 *
	 * @param origin The {@code Origin} value, or <jk>null</jk> if absent.
	 * @return <jk>true</jk> if the value parses as an origin.
	 */
	public boolean acceptsHandshakeOrigin(String origin) {
		return parseOrigin(origin) != null;
	}

	/**
	 * Like {@link #checkHandshake(String, HandshakeHosts, List, List)}, for {@code Host} values that came from headers
	 * rather than from an HTTP/2 {@code :authority}.
	 *
	 * @param scheme The URI scheme of the handshake.
	 * @param hosts The handshake's {@code Host} values.  Must not be <jk>null</jk>.
	 * @param origins The handshake's {@code Origin} values.
	 * @param fetchSites The handshake's {@code Sec-Fetch-Site} values.
	 * @return The decision.
	 */
	public BoundaryResult checkHandshake(String scheme, List<String> hosts, List<String> origins, List<String> fetchSites) {
		reqnn("hosts", hosts);
		return checkHandshake(scheme, new HandshakeHosts(hosts, false), origins, fetchSites);
	}

	/**
	 * Checks a WebSocket handshake from its {@code Host}, {@code Origin} and {@code Sec-Fetch-Site} values.
	 *
	 * @param scheme The URI scheme of the handshake.
	 * @param hosts The handshake's {@code Host} values.  Must not be <jk>null</jk>.
	 * @param origins The handshake's {@code Origin} values.  Must not be <jk>null</jk>.
	 * @param fetchSites The handshake's {@code Sec-Fetch-Site} values.  Must not be <jk>null</jk>.
	 * @return The decision.
	 */
	public BoundaryResult checkHandshake(String scheme, HandshakeHosts hosts, List<String> origins, List<String> fetchSites) {
		reqnn("hosts", hosts);
		reqnn("origins", origins);
		reqnn("fetchSites", fetchSites);
		return handshake(scheme, hosts, origins, fetchSites, null, null);
	}

	/**
	 * Checks a WebSocket handshake from its headers as a map.
	 *
	 * @param scheme The URI scheme of the handshake.
	 * @param hosts The handshake's {@code Host} values.  Must not be <jk>null</jk>.
	 * @param headers The handshake's headers, or <jk>null</jk>.
	 * @return The decision.
	 */
	public BoundaryResult checkHandshake(String scheme, HandshakeHosts hosts, Map<String, List<String>> headers) {
		return checkHandshake(scheme, hosts, headers, null);
	}

	/**
	 * Like the map overload, for a transport that knows the peer it accepted the handshake from.
	 *
	 * <p>
	 * The peer is matched against {@link Builder#trustedProxies} before the forwarding headers are believed.
	 *
	 * @param scheme The URI scheme of the handshake.
	 * @param hosts The handshake's {@code Host} values.  Must not be <jk>null</jk>.
	 * @param headers The handshake's headers, or <jk>null</jk>.
	 * @param peer The peer that sent this handshake, or <jk>null</jk>.
	 * @return The decision.
	 */
	public BoundaryResult checkHandshake(String scheme, HandshakeHosts hosts, Map<String,List<String>> headers, InetAddress peer) {
		reqnn("hosts", hosts);
		Function<String,List<String>> lookup = name -> handshakeHeader(headers, name);
		return handshake(scheme, hosts, handshakeHeader(headers, "Origin"), handshakeHeader(headers, "Sec-Fetch-Site"), lookup, peer);
	}

	private static List<String> handshakeHeader(Map<String,List<String>> headers, String name) {
		var l = new ArrayList<String>();
		var spellings = 0;
		if (headers != null) {
			for (var e : headers.entrySet()) {
				// Names match in any letter case. A null value list, or a null value within one,
				// is skipped. A null map gives an empty list.
				if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
					spellings++;
					for (var v : e.getValue())
						if (v != null)
							l.add(v);
				}
			}
		}
		// A header under more than one spelling is merged for 'Origin' and 'Sec-Fetch-Site', whose checks refuse more than
		// one value.  For any other name the line order is unknown, so null is returned.
		if (spellings > 1)
			return name.equalsIgnoreCase("Origin") || name.equalsIgnoreCase("Sec-Fetch-Site") ? l : null;
		// A null result here is read as unordered, the same as in forwardedLines, and
		// forwardedValues prints it as "(unordered)".
		return l;
	}

	private BoundaryResult handshake(String scheme, HandshakeHosts hosts, List<String> origins, List<String> fetchSites, Function<String,List<String>> forwardedHeaders, InetAddress peer) {

		var values = hosts.values();

		// Refused on the same grounds and with the same statuses as check().
		var host = values.size() == 1 ? parseHost(values.get(0)) : null;
		// More than one Host value is reported as malformed, not missing.
		if (host == null) {
			if (values.isEmpty())
				return refuseHandshake(HOST_MISSING, 400, "A WebSocket handshake must carry a 'Host' header (or, over HTTP/2, ':authority').", hosts, origins, forwardedHeaders, peer);

			return refuseHandshake(HOST_MALFORMED, 400, "Handshake 'Host' must be a single header holding a host name, IPv4 address or bracketed IPv6 address, with an optional port.", hosts, origins, forwardedHeaders, peer);
		}

		// The handshake's own origin is built from the caller's scheme and the 'Host' value.
		var ownScheme = handshakeScheme(scheme);
		// An unrecognised handshake scheme cannot form an origin, so it is refused as a mismatch
		// rather than a Host error.
		if (ownScheme == null)
			return refuseHandshake(ORIGIN_MISMATCH, 403, "The WebSocket handshake's own scheme could not be determined, so its 'Origin' cannot be checked.", hosts, origins, forwardedHeaders, peer);

		// Example: Host "example.com:8443" gives port 8443. A Host without a port takes the
		// scheme's default port.
		var self = new Origin(ownScheme, host.host(), host.port() >= 0 ? host.port() : defaultPort(ownScheme));
		if (trustedForwarding != ForwardedSource.NONE) {

			// Forwarding headers from a peer outside the trusted proxies are refused when they claim a host; from any other
			// peer they decide the origin.
			var untrusted = forwardedHeaders != null && trustedProxies != null && ! trustedProxies.contains(peer);
			if (untrusted && claimsHost(trustedForwarding, forwardedHeaders))
				return refuseHandshake(FORWARDED_PEER_NOT_TRUSTED, 403, forwardedMessage(FORWARDED_PEER_NOT_TRUSTED), hosts, origins, forwardedHeaders, peer);

			// When forwardedHeaders is null (the list-based overloads) and forwarding is enabled,
			// the result is always FORWARDED_HOST_MISSING. Those overloads therefore refuse every
			// handshake under trusted forwarding.
			if (! untrusted) {

				// With no headers to read, the forwarded host counts as missing.
				var resolved = forwardedHeaders == null
					? new Resolved(null, List.of(), false, BoundaryReason.FORWARDED_HOST_MISSING)
					: ForwardedOrigin.resolve(trustedForwarding, trustedHops, forwardedHeaders);
				if (resolved.reason() != null)
					return refuseHandshake(resolved.reason(), 403, forwardedMessage(resolved.reason()), hosts, origins, forwardedHeaders, peer);

				if (containerDisagrees(self, resolved))
					return refuseHandshake(FORWARDED_CONTAINER_MISMATCH, 403, forwardedMessage(FORWARDED_CONTAINER_MISMATCH), hosts, origins, forwardedHeaders, peer);

				// From here on, the forwarded origin replaces the Host-built one. The Host value
				// served only for the cross-check above.
				self = resolved.origin();
			}
		}
		// When forwarding decided self, the allowed-host test is against the forwarded host, not
		// the Host header.
		if (! allowedHosts.isEmpty() && ! allowedHosts.contains(self.host()))
			return refuseHandshake(HOST_NOT_ALLOWED, 421, "Handshake 'Host' is not a host name this server answers to.", hosts, origins, forwardedHeaders, peer);

		// Unlike check(), a handshake must carry an 'Origin'.
		if (origins.isEmpty())
			return refuseHandshake(ORIGIN_MISSING, 403, "A WebSocket handshake must carry an 'Origin' header.", hosts, origins, forwardedHeaders, peer);

		if (origins.size() == 1 && "null".equalsIgnoreCase(origins.get(0)))
			return refuseHandshake(ORIGIN_NULL, 403, "A WebSocket handshake must not carry an opaque 'null' value in 'Origin'.", hosts, origins, forwardedHeaders, peer);

		var parsed = origins.size() == 1 ? parseOrigin(origins.get(0)) : null;
		if (parsed == null || ! parsed.equals(self)) {
			if (parsed != null)
				warnNearMiss(parsed, self);
			return refuseHandshake(ORIGIN_MISMATCH, 403, "Handshake 'Origin' must be a single header naming this server's own origin.", hosts, origins, forwardedHeaders, peer);
		}

		if (! fetchSites.isEmpty() && ! isSameOriginFetch(fetchSites))
			return refuseHandshake(FETCH_SITE_NOT_SAME_ORIGIN, 403, "Handshake 'Sec-Fetch-Site' must be a single 'same-origin' value when present.", hosts, origins, forwardedHeaders, peer);

		return ALLOWED;
	}

	/**
	 * Returns every line of the named header as the container reports it.
	 *
	 * <p>
	 * An absent header gives an empty list.  A <jk>null</jk> list means the container reports only a single value, so the
	 * order of the lines is unknown.
	 */
	private static List<String> forwardedLines(HttpServletRequest req, String name) {
		// The servlet API lets getHeaders return null when the container withholds header
		// enumeration. In that case getHeader decides between absent (an empty list) and present
		// but unordered (null).
		var e = req.getHeaders(name);
		if (e == null)
			return req.getHeader(name) == null ? List.of() : null;

		var l = new ArrayList<String>();
		while (e.hasMoreElements())
			l.add(e.nextElement());
		return l;
	}

	/**
	 * Whether the forwarded origin names a different host than the container sees, where the forwarded headers either were
	 * not fully parsed or list the container's host among their remaining entries.
	 */
	private static boolean containerDisagrees(Origin c, Resolved f) {
		// Example: the container sees a.example and the forwarded origin names b.example. If
		// leftHosts holds a.example, or parsing stopped early, this is a disagreement. If
		// leftHosts holds only c.example and was fully parsed, the forwarded origin is accepted.
		return ! c.host().equals(f.origin().host())
			&& (f.leftUnparsed() || f.leftHosts().contains(c.host()));
	}

	/**
	 * Returns the message for a forwarded-host refusal.
	 */
	static String forwardedMessage(BoundaryReason reason) {
		return switch (reason) {
			case FORWARDED_HOST_MISSING -> "A trusted-forwarding boundary requires the forwarded host header; none was usable.";
			case FORWARDED_PROTO_MISSING -> "A trusted-forwarding boundary requires the forwarded proto alongside the forwarded host.";
			case FORWARDED_HOST_MALFORMED -> "The forwarded host header is malformed.";
			case FORWARDED_PROTO_MALFORMED -> "The forwarded proto must be 'http' or 'https'.";
			case FORWARDED_HOPS_INSUFFICIENT -> "The forwarded header holds fewer entries than the trusted hop count.";
			case FORWARDED_HOPS_MISMATCH -> "The forwarded host and proto headers hold different numbers of entries.";
			case FORWARDED_CONTAINER_MISMATCH -> "The container's view of the request disagrees with the forwarded origin.";
			case FORWARDED_PEER_NOT_TRUSTED -> "The forwarded header was sent by a peer that is not a trusted proxy.";
			// Only FORWARDED_ reasons belong here. Passing any other reason is a programming error
			// and throws.
			default -> throw iaex("Not a forwarded-host reason: %s", reason);
		};
	}

	/**
	 * Exactly one of origin and refusal is non-null.
	 */
	private record Self(Origin origin, BoundaryResult refusal) {}

	/**
	 * Resolves the server's own origin from the trusted forwarding headers, cross-checked against the container's view.
	 */
	private Self forwardedSelf(HttpServletRequest req, String method, List<String> hosts) {
		// The Host header must still be a single well-formed value, even though the forwarded
		// headers decide the origin.
		var host = hosts.size() == 1 ? parseHost(hosts.get(0)) : null;
		if (host == null)
			return new Self(null, hostFailure(req, method, hosts));

		var resolved = ForwardedOrigin.resolve(trustedForwarding, trustedHops, name -> forwardedLines(req, name));
		if (resolved.reason() != null)
			return new Self(null, refuse(req, method, resolved.reason(), 403, forwardedMessage(resolved.reason())));

		// Under CONTAINER, c is null when the container's server name does not parse. The exact
		// equals below is then false, so the request is refused rather than failing. Under
		// HOST_HEADER, c is never null here because host is not null.
		var c = selfOrigin(req, host);

		// Under CONTAINER the forwarded origin must equal the container's exactly; under HOST_HEADER only a contradicting
		// container host is refused.
		var disagrees = originSource == OriginSource.CONTAINER
			? ! resolved.origin().equals(c)
			: containerDisagrees(c, resolved);

		if (disagrees)
			return new Self(null, refuse(req, method, FORWARDED_CONTAINER_MISMATCH, 403, forwardedMessage(FORWARDED_CONTAINER_MISMATCH)));

		return new Self(resolved.origin(), null);
	}

	/**
	 * Logs a WebSocket handshake refusal, with the raw header values at {@link Level#FINEST}.
	 */
	private static BoundaryResult refuseHandshake(BoundaryReason reason, int status, String message, HandshakeHosts hosts, List<String> origins, Function<String,List<String>> forwardedHeaders, InetAddress peer) {
		// The peer address is logged at FINE. Raw header values appear only at FINEST.
		LOG.fine(() -> "CSRF boundary refused a WebSocket handshake: reason=" + reason + ", peer=" + (peer == null ? "unknown" : sanitize(peer.getHostAddress())));
		if (LOG.isLoggable(Level.FINEST))
			LOG.finest("CSRF boundary refused a WebSocket handshake: reason=" + reason
				+ ", Origin=" + sanitize(String.join(", ", origins))
				// Marks a host taken from HTTP/2's ':authority'.
				+ ", Host=" + (hosts.synthesised() ? "(h2 :authority) " : "") + sanitize(String.join(", ", hosts.values()))
				+ (forwardedHeaders != null && reason.name().startsWith("FORWARDED_") ? ", " + forwardedValues(forwardedHeaders) : ""));
		return new BoundaryResult(reason, status, message);
	}

	/** Prints the three forwarded headers by name. */
	private static String forwardedValues(Function<String,List<String>> lookup) {
		var sb = new StringBuilder();
		for (var name : new String[] {"X-Forwarded-Host", "X-Forwarded-Proto", "Forwarded"}) {
			var lines = lookup.apply(name);
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(name).append('=').append(lines == null ? "(unordered)" : sanitize(String.join(" | ", lines)));
		}
		return sb.toString();
	}

	private BoundaryResult checkBrowser(HttpServletRequest req, String method, boolean originMatched) {

		// With requireJson, a body that is not a single JSON type is refused first.
		if (requireJson && ! isSingleJson(req))
			return refuseNotJson(req, method);

		// A present, non-blank header must hold exactly one valid token.
		var presented = headerValues(req, csrfHeader);
		// A single blank value counts as no header and falls through to CSRF_TOKEN_MISSING. Two or
		// more values, even blank ones, are refused as CSRF_TOKEN_MISMATCH.
		if (! presented.isEmpty() && (presented.size() != 1 || ! presented.get(0).isBlank())) {
			if (presented.size() == 1 && tokens.verify(presented.get(0), tokens.expected(req, false)))
				return ALLOWED;
			return refuse(req, method, CSRF_TOKEN_MISMATCH, 403, "The CSRF token in the '" + csrfHeader + "' header is not valid for this request.");
		}

		// Token-less requests from this server's own origin are counted, and a warning is logged once when the count
		// reaches MISSING_TOKEN_WARN_AT: the page may not be sending the token.
		if (originMatched && MISSING_FROM_OWN_ORIGIN.get() < MISSING_TOKEN_WARN_AT
			&& MISSING_FROM_OWN_ORIGIN.incrementAndGet() == MISSING_TOKEN_WARN_AT)
			LOG.log(Level.WARNING,
				"CSRF boundary: {0} requests from this server''s own origin arrived without the ''{1}'' header.  "
					+ "Does the page embed the token, or is this an HTML form POST?",
				new Object[] { String.valueOf(MISSING_TOKEN_WARN_AT), csrfHeader });

		return refuse(req, method, CSRF_TOKEN_MISSING, 403, "A state-changing request must carry the CSRF token in the '" + csrfHeader + "' header.");
	}

	private Origin selfOrigin(HttpServletRequest req, Authority host) {
		if (host == null)
			return null;

		// The scheme is always the container's.
		var scheme = req.getScheme() == null ? null : req.getScheme().toLowerCase(Locale.ROOT);
		if (originSource == OriginSource.CONTAINER) {

			// The container reports an IPv6 literal unbracketed, so it is bracketed before parsing.
			var serverName = req.getServerName();
			// Example: a server name of ::1 becomes [::1], which parseHost accepts.
			if (serverName != null && serverName.indexOf(':') >= 0 && ! serverName.startsWith("["))
				serverName = "[" + serverName + "]";

			var name = parseHost(serverName);
			// A server name that does not parse, or that carries a port, gives null. Callers then
			// report it as a malformed Host (400).
			if (name == null || name.port() >= 0)
				return null;

			var port = req.getServerPort();
			// A server port of zero or less falls back to the scheme's default port.
			return new Origin(scheme, name.host(), port > 0 ? port : defaultPort(scheme));
		}
		return new Origin(scheme, host.host(), host.port() >= 0 ? host.port() : defaultPort(scheme));
	}

	private static boolean isNonSimple(HttpServletRequest req) {
		// A null method skips the method test, and the Content-Type test alone decides.
		var m = req.getMethod() == null ? null : req.getMethod().toUpperCase(Locale.ROOT);
		if (m != null && ! SIMPLE_METHODS.contains(m))
			return true;

		// Otherwise only a single, non-blank 'Content-Type' that is not CORS-safelisted makes the request non-simple.
		var types = headerValues(req, "Content-Type");
		// A blank value, more than one Content-Type, or a value containing a comma leaves the
		// request simple, and so refused.
		return types.size() == 1 && ! types.get(0).isBlank() && types.get(0).indexOf(',') < 0 && ! isSafelistedType(types.get(0));
	}

	private static boolean isSingleJson(HttpServletRequest req) {
		var types = headerValues(req, "Content-Type");
		return types.size() == 1 && isJson(types.get(0));
	}

	private static boolean isSameOriginFetch(List<String> values) {
		return values.size() == 1 && BoundaryChecks.isSameOriginFetch(values.get(0));
	}

	private static BoundaryResult hostFailure(HttpServletRequest req, String method, List<String> hosts) {
		if (hosts.isEmpty())
			return refuse(req, method, HOST_MISSING, 400, "A request must carry a 'Host' header (or, on HTTP/2, ':authority').");

		return refuse(req, method, HOST_MALFORMED, 400, "Request 'Host' must be a single header holding a host name, IPv4 address or bracketed IPv6 address, with an optional port.");
	}

	private static BoundaryResult refuseFetchSite(HttpServletRequest req, String method) {
		return refuse(req, method, FETCH_SITE_NOT_SAME_ORIGIN, 403, "Request 'Sec-Fetch-Site' must be a single 'same-origin' value when present on a state-changing request.");
	}

	private static BoundaryResult refuseNotJson(HttpServletRequest req, String method) {
		return refuse(req, method, CONTENT_TYPE_NOT_JSON, 415, "A state-changing request must carry a single 'Content-Type' of 'application/json'.");
	}

	private static BoundaryResult refuse(HttpServletRequest req, String method, BoundaryReason reason, int status, String message) {
		// FINE logs the path without query, path parameters or fragment, and no header values.
		if (LOG.isLoggable(Level.FINE))
			LOG.fine("CSRF boundary refused a request: reason=" + reason + ", method=" + sanitize(method)
				+ ", requestMethod=" + sanitize(req.getMethod()) + ", uri=" + sanitize(pathOnly(req.getRequestURI()))
				+ ", remoteAddr=" + sanitize(req.getRemoteAddr()));

		// The raw header values are logged only at FINEST.
		if (LOG.isLoggable(Level.FINEST))
			LOG.finest("CSRF boundary refused a request: reason=" + reason
				+ ", Origin=" + sanitize(String.join(", ", headerValues(req, "Origin")))
				+ ", Host=" + (isSynthesisedHost(req) ? "(h2 :authority) " : "") + sanitize(String.join(", ", hostValues(req)))
				+ (reason.name().startsWith("FORWARDED_") ? ", " + forwardedValues(name -> forwardedLines(req, name)) : ""));
		return new BoundaryResult(reason, status, message);
	}

	private static void warnNearMiss(Origin presented, Origin self) {
		// Only a same-host mismatch is worth a hint; other mismatches are not logged here.
		if (! presented.host().equals(self.host()))
			return;

		// Scheme is tested before port. A scheme difference that also changes the default port is
		// reported as a scheme difference.
		if (! presented.scheme().equals(self.scheme())) {
			if (SCHEME_WARNED.compareAndSet(false, true))
				LOG.warning("CSRF boundary: a request's 'Origin' differs from this server's own origin only in its scheme.  "
					+ "TLS terminated upstream?  See originSource(CONTAINER) and filter ordering.");
		} else if (presented.port() != self.port()) {
			if (PORT_WARNED.compareAndSet(false, true))
				LOG.warning("CSRF boundary: a request's 'Origin' differs from this server's own origin only in its port.  "
					+ "Is a proxy or port mapping rewriting 'Host'?");
		}
	}

	/** Strips the query, path parameters and fragment. */
	private static String pathOnly(String uri) {
		if (uri == null)
			return null;

		var end = uri.length();
		// end becomes the earliest of the three characters. Example: "/a;jsessionid=x?b=1#f" gives
		// "/a".
		for (var c : new char[] { '?', ';', '#' }) {
			var i = uri.indexOf(c);
			if (i >= 0 && i < end)
				end = i;
		}
		return uri.substring(0, end);
	}

	/**
	 * Removes control characters and bounds the length to {@link #MAX_LOGGED}.
	 */
	private static String sanitize(String value) {
		if (value == null)
			return "null";

		var sb = new StringBuilder(Math.min(value.length(), MAX_LOGGED));
		// The limit counts kept characters, so dropped control characters do not use up the 200.
		for (var i = 0; i < value.length() && sb.length() < MAX_LOGGED; i++) {
			var c = value.charAt(i);
			// This drops C0 controls and DEL, including CR and LF, so a value cannot start a new
			// log line.
			if (c >= 0x20 && c != 0x7F)
				sb.append(c);
		}
		return sb.toString();
	}

	/** Clears the warning state. */
	static void resetWarnings() {
		SCHEME_WARNED.set(false);
		PORT_WARNED.set(false);
		MISSING_FROM_OWN_ORIGIN.set(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String tokenFor(HttpServletRequest req) {
		reqnn("req", req);
		return tokens.mask(tokens.expected(req, createSessions));
	}

	/** Returns the request header that carries the CSRF token. */
	@Override
	public String csrfHeader() { return csrfHeader; }

	/** Returns the token source. */
	public CsrfTokens tokens() { return tokens; }

	/** Returns how a state-changing request carrying neither {@code Origin} nor {@code Sec-Fetch-Site} is handled. */
	public NonBrowser nonBrowser() { return nonBrowser; }

	/** Returns where the server's own origin comes from. */
	public OriginSource originSource() { return originSource; }

	/** Returns which forwarding headers are trusted. */
	public ForwardedSource trustedForwarding() { return trustedForwarding; }

	/** Returns the number of trusted proxy hops. */
	public int trustedHops() { return trustedHops; }

	/** Returns the peers trusted to supply the forwarding headers. */
	public List<String> trustedProxies() { return trustedProxies == null ? List.of() : trustedProxies.texts(); }

	/** Returns whether a JSON body is mandatory. */
	public boolean requireJson() { return requireJson; }

	/** Returns the host names this server answers to, empty when unrestricted. */
	public Set<String> allowedHosts() { return allowedHosts; }

	/** Returns whether sessions may be created. */
	public boolean createSessions() { return createSessions; }

	@Override /* Overridden from Object */
	public String toString() {
		return "CsrfBoundary(tokens=" + tokens + ", nonBrowser=" + nonBrowser + ", originSource=" + originSource
			+ ", requireJson=" + requireJson + ", allowedHosts=" + new TreeSet<>(allowedHosts)
			+ ", csrfHeader=" + csrfHeader + ", createSessions=" + createSessions
			+ ", trustedForwarding=" + trustedForwarding + ", trustedHops=" + trustedHops + ", trustedProxies=" + trustedProxies()
			+ ")";
	}

	/**
	 * Builder for instances of {@link CsrfBoundary}.
	 */
	public static class Builder {

		CsrfTokens tokens;
		NonBrowser nonBrowser = NonBrowser.ADMIT_NON_SIMPLE;
		OriginSource originSource = OriginSource.HOST_HEADER;
		boolean requireJson;
		Set<String> allowedHosts = Set.of();
		String csrfHeader = "X-Csrf-Token";
		boolean createSessions = true;
		ForwardedSource trustedForwarding = ForwardedSource.NONE;
		int trustedHops = 1;
		PeerRanges trustedProxies;

		/**
		 * Constructor.
		 */
		protected Builder() { /* no-op */ }

		/**
		 * Sets the source of the token a page must carry.
		 *
		 * @param value The token source.  Must not be <jk>null</jk>.
		 * @return This object.
		 */
		public Builder tokens(CsrfTokens value) { tokens = reqnn("value", value); return this; }

		/**
		 * How a state-changing request carrying neither {@code Origin} nor {@code Sec-Fetch-Site} is handled.
		 *
		 * @param value The setting.  Must not be <jk>null</jk>.
		 * @return This object.
		 */
		public Builder nonBrowser(NonBrowser value) { nonBrowser = reqnn("value", value); return this; }

		/**
		 * Where the server's own origin comes from.
		 *
		 * @param value The source.  Must not be <jk>null</jk>.
		 * @return This object.
		 */
		public Builder originSource(OriginSource value) { originSource = reqnn("value", value); return this; }

		/**
		 * Also rejects a state-changing request whose {@code Content-Type} is not a single JSON type.
		 *
		 * @param value <jk>true</jk> to require a JSON body.
		 * @return This object.
		 */
		public Builder requireJson(boolean value) { requireJson = value; return this; }

		/**
		 * Restricts the host names this server answers to.
		 *
		 * <p>
		 * Defaults to empty, meaning unrestricted.  A request whose own host is not listed is refused with status 421.
		 *
		 * @param values Host names.  Each must be a bare name with no port.
		 * @return This object.
		 */
		public Builder allowedHosts(String...values) {
			reqnn("values", values);
			var s = new LinkedHashSet<String>();
			for (var v : values) {
				reqnn("values", v);
				if (v.isBlank())
					throw iaex("Argument 'values' must not contain a blank entry.");
				var a = parseHost(v.trim());
				// Example: "example.com:80" is refused here, because the allowed-host test ignores
				// ports.
				if (a == null || a.port() >= 0)
					throw iaex("Argument 'values' must hold bare host names with no port.");
				s.add(a.host());
			}
			// Each call replaces the set rather than adding to it. Duplicates collapse, and an
			// empty argument list restores no restriction.
			this.allowedHosts = s;
			return this;
		}

		/**
		 * The request header a token must ride in.
		 *
		 * <p>
		 * Defaults to {@code X-Csrf-Token}.
		 *
		 * @param value The header name.  Must not be blank.
		 * @return This object.
		 */
		public Builder csrfHeader(String value) {
			reqnn("value", value);
			if (value.isBlank())
				throw iaex("Argument 'value' must not be blank.");
			// The stored name is trimmed, so surrounding spaces in configuration do not change
			// which header is read.
			this.csrfHeader = value.trim();
			return this;
		}

		/**
		 * Whether sessions may be created.
		 *
		 * <p>
		 * Defaults to <jk>true</jk>.
		 *
		 * @param value The setting.
		 * @return This object.
		 */
		public Builder createSessions(boolean value) { createSessions = value; return this; }

		/**
		 * Whether the forwarding headers are believed, and which.
		 *
		 * <p>
		 * Defaults to {@link ForwardedSource#NONE}.  The forwarded origin is still cross-checked against the container's
		 * own view of the request.
		 *
		 * @param value Must not be <jk>null</jk>.
		 * @return This object.
		 */
		public Builder trustedForwarding(ForwardedSource value) { trustedForwarding = reqnn("value", value); return this; }

		/**
		 * The number of trusted proxy hops in front of this server.
		 *
		 * <p>
		 * Defaults to 1.  Requires {@link #trustedForwarding(ForwardedSource)}.
		 *
		 * @param value Between 1 and 16.
		 * @return This object.
		 */
		public Builder trustedHops(int value) {
			if (value < 1 || value > 16)
				throw iaex("Argument 'value' must be between 1 and 16.");
			trustedHops = value;
			return this;
		}

		/**
		 * Restricts the peers whose forwarding headers are believed.
		 *
		 * <p>
		 * A request from another peer that carries a forwarded host is refused.  Requires
		 * {@link #trustedForwarding(ForwardedSource)} and cannot be combined with {@link OriginSource#CONTAINER}.
		 *
		 * @param cidrs Literal addresses or CIDR ranges.
		 * @return This object.
		 */
		public Builder trustedProxies(String...cidrs) {
			// Each call replaces the earlier ranges. Any non-null value turns on the
			// untrusted-peer check.
			this.trustedProxies = new PeerRanges(cidrs);
			return this;
		}

		/**
		 * Creates a new {@link CsrfBoundary} instance.
		 *
		 * @return A new {@link CsrfBoundary} instance.
		 */
		public CsrfBoundary build() {
			// The checks run here rather than in the setters, so the setters may be called in any
			// order. Setting hops to 1 cannot be told apart from the default, so build accepts it
			// without forwarding.
			if (trustedHops != 1 && trustedForwarding == ForwardedSource.NONE)
				throw iaex("trustedHops requires trustedForwarding.");
			if (trustedProxies != null && trustedForwarding == ForwardedSource.NONE)
				throw iaex("trustedProxies requires trustedForwarding.");
			// Under CONTAINER the container applies any forwarding itself. A peer list would then
			// have no forwarded headers to guard.
			if (trustedProxies != null && originSource == OriginSource.CONTAINER)
				throw iaex("trustedProxies cannot be combined with originSource(CONTAINER): the container is then the forwarding authority.");

			return new CsrfBoundary(this);
		}
	}
}
