package org.apache.juneau.rest.server.filter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.juneau.commons.utils.Shorts;

/**
 * The {@code Host} values a WebSocket handshake presents, or one synthesised from the request URI
 * where the handshake carries no {@code Host}.
 *
 * @param values The {@code Host} values.  Copied; never {@code null}.
 * @param synthesised Whether the value was synthesised from the request URI.
 */
public record HandshakeHosts(List<String> values, boolean synthesised) {

	public HandshakeHosts {
		Shorts.reqnn("values", values);
		// List.copyOf makes values immutable and rejects null elements, which is why of() drops
		// null Host values.
		values = List.copyOf(values);
	}

	/**
	 * Returns the {@code Host}s held by the handshake headers and whether they are synthesised from the
	 * request URI.
	 *
	 * <p>
	 * Real {@code Host} values are preferred.  Failing those, a handshake carrying
	 * {@code Sec-WebSocket-Key} or {@code Upgrade} gets no {@code Host}; any other request is given one
	 * from the host and port of {@code requestUri}.
	 *
	 * @param headers The handshake headers, names compared case-insensitively.  May be {@code null}.
	 * @param requestUri The request URI.  May be {@code null}.
	 * @return The {@code Host} values the handshake presents.  Never {@code null}.
	 */
	public static HandshakeHosts of(Map<String,List<String>> headers, URI requestUri) {
		var hosts = new ArrayList<String>();
		// Whether the headers mark the request as a WebSocket handshake.
		var rfc6455 = false;
		if (headers != null)
			for (var e : headers.entrySet()) {
				var name = e.getKey();
				if ("Host".equalsIgnoreCase(name)) {
					if (e.getValue() != null)
						for (var v : e.getValue())
							if (v != null)
								hosts.add(v);
				} else if (
					"Sec-WebSocket-Key".equalsIgnoreCase(name)
					|| "Upgrade".equalsIgnoreCase(name)
				) {
					// Either header alone marks a handshake; its value is not read.
					rfc6455 = true;
				}
			}

		if (! hosts.isEmpty())
			return new HandshakeHosts(hosts, false);

		// A handshake without a Host is left empty rather than given one from the URI.
		if (! rfc6455 && requestUri != null) {
			var host = requestUri.getHost();
			if (Shorts.ib(host))
				return new HandshakeHosts(List.of(), false);
			var port = requestUri.getPort();
			return new HandshakeHosts(List.of(port > 0 ? host + ":" + port : host), true);
		}

		return new HandshakeHosts(List.of(), false);
	}
}
