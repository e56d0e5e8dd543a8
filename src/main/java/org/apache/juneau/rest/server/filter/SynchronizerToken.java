package org.apache.juneau.rest.server.filter;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * A synchronizer token: a random secret shared by every page of the server process.
 *
 * @param value The token as hex text.
 */
public record SynchronizerToken(String value) {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generates a token of 32 random bytes.
	 *
	 * @return A new token of 64 lower-case hex characters.
	 */
	public static SynchronizerToken generate() {
		var b = new byte[32];
		RANDOM.nextBytes(b);
		return new SynchronizerToken(HexFormat.of().formatHex(b));
	}
}
