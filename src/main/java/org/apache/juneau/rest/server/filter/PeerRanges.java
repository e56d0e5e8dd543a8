package org.apache.juneau.rest.server.filter;

import static org.apache.juneau.commons.utils.Shorts.iaex;
import static org.apache.juneau.commons.utils.Shorts.reqnn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of peer addresses: literal IPv4 and IPv6 addresses and CIDR ranges.
 *
 * <p>
 * Only literal addresses are read; no name is ever looked up.
 */
public final class PeerRanges {

	private record Range(byte[] net, int bits) {}

	private final List<String> texts;
	private final List<Range> ranges = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param cidrs Literal addresses, such as {@code 10.0.0.1}, or CIDR ranges, such as {@code 10.0.0.0/8} or
	 * 	{@code 2001:db8::/32}.
	 * @throws IllegalArgumentException If an entry is neither.
	 */
	public PeerRanges(String...cidrs) {
		reqnn("cidrs", cidrs);
		for (var c : cidrs) {
			reqnn("cidrs", c);
			var slash = c.indexOf('/');
			var a = literal(slash < 0 ? c : c.substring(0, slash));
			var max = a == null ? 0 : a.getAddress().length * 8;
			var p = slash < 0 ? "" + max : c.substring(slash + 1);
			var bits = p.matches("\\d{1,3}") ? Integer.parseInt(p) : -1;
			if (a == null || bits < 0 || bits > max)
				throw iaex("Argument 'cidrs' holds '%s', which is not a literal address or CIDR range.", c);
			ranges.add(new Range(a.getAddress(), bits));
		}
		texts = List.of(cidrs);
	}

	/**
	 * Returns whether the address lies in one of the ranges.
	 *
	 * @param address A literal address, or <jk>null</jk>.
	 * @return <jk>true</jk> if the address is a literal within a range.
	 */
	public boolean contains(String address) {
		return contains(address == null ? null : literal(address));
	}

	/**
	 * Returns whether the peer lies in one of the ranges.
	 *
	 * @param peer The peer, or <jk>null</jk>.
	 * @return <jk>true</jk> if the peer is within a range.
	 */
	public boolean contains(InetAddress peer) {
		if (peer == null)
			return false;
		var a = peer.getAddress();
		for (var r : ranges)
			if (r.net().length == a.length && matches(r.net(), a, r.bits()))
				return true;
		return false;
	}

	/**
	 * Returns the entries as given.
	 *
	 * @return The entries, in the order given.
	 */
	public List<String> texts() { return texts; }

	private static boolean matches(byte[] net, byte[] a, int bits) {
		for (var i = 0; i < bits; i++)
			if (((net[i >> 3] ^ a[i >> 3]) & (0x80 >> (i & 7))) != 0)
				return false;
		return true;
	}

	/** Parses a literal address, or gives <jk>null</jk>; text that could be a host name is never looked up. */
	private static InetAddress literal(String s) {
		try {
			// A text of hex digits, dots and colons, holding a colon, is taken by InetAddress as an IPv6 literal or refused.
			if (s.indexOf(':') >= 0)
				return s.matches("[0-9a-fA-F:.]+(%[\\w.-]+)?") ? InetAddress.getByName(s) : null;
			if (! s.matches("(\\d{1,3}\\.){3}\\d{1,3}"))
				return null;
			var b = new byte[4];
			var parts = s.split("\\.");
			for (var i = 0; i < 4; i++) {
				var n = Integer.parseInt(parts[i]);
				if (n > 255)
					return null;
				b[i] = (byte)n;
			}
			return InetAddress.getByAddress(b);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
