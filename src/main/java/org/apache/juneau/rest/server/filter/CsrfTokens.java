package org.apache.juneau.rest.server.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.juneau.commons.utils.Shorts;

/**
 * The CSRF token sources: one bound to the request's session, and one bound to the server process.
 *
 * <p>
 * A token is delivered masked with a fresh random pad, so no two deliveries of the same token look alike.
 */
public abstract sealed class CsrfTokens {

	/** The raw token size, and the minimum key size, in bytes. */
	private static final int TOKEN_BYTES = 32;

	/** The length of a masked token in hex characters. */
	private static final int MASKED_LENGTH = 128;

	/** The value bound when the request has no session. */
	private static final String NO_SESSION_ID = "no-session\0";

	private static final String HMAC = "HmacSHA256";
	/**
	 * HexFormat.of() emits lower-case digits, which is why isLowerHex accepts only a to f.
	 */
	private static final HexFormat HEX = HexFormat.of();
	private static final SecureRandom RANDOM = new SecureRandom();

	private CsrfTokens() {}

	/**
	 * Returns a source which binds each token to the session of the request.
	 *
	 * <p>
	 * The token is an HMAC-SHA-256 of the session identifier under a random key minted here, so it
	 * needs no stored state.
	 *
	 * @return A new {@link PerSession}.
	 */
	public static PerSession perSession() {
		// The array is freshly made, so the constructor takes it without a copy; key() copies
		// arrays supplied by callers.
		var key = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(key);
		return new PerSession(key);
	}

	/**
	 * Returns a source which expects the same freshly generated token for every request.
	 *
	 * @return A new per-process source.
	 */
	public static CsrfTokens perProcess() {
		return perProcess(SynchronizerToken.generate());
	}

	/**
	 * Returns a source which expects the specified token for every request.
	 *
	 * @param token The token.  Must hold 64 lower-case hex characters.
	 * @return A new per-process source.
	 */
	public static CsrfTokens perProcess(SynchronizerToken token) {
		Shorts.reqnn("token", token);
		var v = token.value();
		// Only exactly 64 lower-case hex characters pass, decoding to the 32 bytes mask()
		// requires.
		if (! isLowerHex(v, TOKEN_BYTES * 2))
			throw Shorts.iaex("Argument 'token' must hold 64 lower-case hex characters, as SynchronizerToken.generate() produces.");
		return new PerProcess(HEX.parseHex(v));
	}

	/** The token the source holds for the request, before it is masked. */
	abstract byte[] expected(HttpServletRequest req, boolean create);

	/**
	 * Masks a token for delivery: a random pad followed by the pad XOR the token, hex-encoded.
	 *
	 * @param token The raw token.  Never {@code null}.
	 * @return The 128-character masked token.
	 */
	final String mask(byte[] token) {
		Shorts.reqnn("token", token);
		// verify compares a 32-byte unmasked value, so a token of any other length could never
		// match.
		if (token.length != TOKEN_BYTES)
			throw Shorts.iaex("Argument 'token' must be %s bytes.", TOKEN_BYTES);
		var pad = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(pad);
		// The layout is pad then pad XOR token: 64 bytes, 128 hex characters. Pad byte 0x0f over
		// token byte 0x33 stores 0x3c, and 0x0f ^ 0x3c gives back 0x33.
		var out = Arrays.copyOf(pad, TOKEN_BYTES * 2);
		for (var i = 0; i < TOKEN_BYTES; i++)
			out[TOKEN_BYTES + i] = (byte)(pad[i] ^ token[i]);
		return HEX.formatHex(out);
	}

	/**
	 * Verifies a submitted value against the token the request expects.
	 *
	 * <p>
	 * The unmasked token is compared in constant time.
	 *
	 * @param presented The submitted value.  May be {@code null}.
	 * @param expected The request's expected token.  Never {@code null}.
	 * @return {@code true} if the submitted value is present, well-formed, and equal.
	 */
	final boolean verify(String presented, byte[] expected) {
		// Checking length and alphabet first means parseHex succeeds and yields exactly 64 bytes,
		// so unmask stays in range.
		if (! isLowerHex(presented, MASKED_LENGTH))
			return false;
		// isEqual does not stop at the first differing byte. A length different from expected
		// gives false.
		return MessageDigest.isEqual(unmask(HEX.parseHex(presented)), expected);
	}

	/** Recovers the raw token from its mask:  {@code token = pad XOR (pad XOR token)}. */
	private static byte[] unmask(byte[] masked) {
		var out = new byte[TOKEN_BYTES];
		for (var i = 0; i < TOKEN_BYTES; i++)
			out[i] = (byte)(masked[i] ^ masked[TOKEN_BYTES + i]);
		return out;
	}

	private static boolean isLowerHex(String s, int length) {
		if (s == null || s.length() != length)
			return false;
		for (var i = 0; i < length; i++) {
			var c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')))
				return false;
		}
		return true;
	}

	/**
	 * Binds each token to the session of the request.
	 *
	 * <p>
	 * The token is an HMAC-SHA-256 of the session identifier under this source's key.
	 */
	public static final class PerSession extends CsrfTokens {

		private final byte[] key;

		private PerSession(byte[] key) {
			this.key = key;
		}

		/**
		 * Returns a copy of this source using the specified key.
		 *
		 * @param value The key, at least 32 bytes.  Copied.
		 * @return A new {@link PerSession}.
		 */
		public PerSession key(byte[] value) {
			Shorts.reqnn("value", value);
			if (value.length < TOKEN_BYTES)
				throw Shorts.iaex("Argument 'value' must be at least %s bytes.", TOKEN_BYTES);
			return new PerSession(value.clone());
		}

		@Override /* Overridden from CsrfTokens */
		byte[] expected(HttpServletRequest req, boolean create) {
			var id = sessionId(req, create);
			// A request without a session is bound to a fixed marker instead, so it still gets a
			// token under this key.
			return hmac(id == null ? NO_SESSION_ID : id);
		}

		/**
		 * Returns the session's identifier.
		 *
		 * @param req The request.
		 * @param create Whether to ask the container to create a session if none exists.
		 * @return The identifier, or {@code null} if there is no session or the container refuses one.
		 */
		private static String sessionId(HttpServletRequest req, boolean create) {
			try {
				// getSession(true) can throw IllegalStateException once the response is committed;
				// that case is treated as no session.
				var s = req.getSession(create);
				return s == null ? null : s.getId();
			} catch (IllegalStateException e) {
				return null;
			}
		}

		private byte[] hmac(String id) {
			try {
				// A new Mac on every call, since Mac instances are not thread-safe and this source
				// may be shared across threads.
				var mac = Mac.getInstance(HMAC);
				mac.init(new SecretKeySpec(key, HMAC));
				return mac.doFinal(id.getBytes(StandardCharsets.UTF_8));
			} catch (GeneralSecurityException e) {
				throw Shorts.isex(e, "%s is not available.", HMAC);
			}
		}

		@Override
		public String toString() {
			return "CsrfTokens.perSession(key=<redacted>)";
		}
	}

	/**
	 * Binds each token to the server process alone: the same token is expected for every request.
	 */
	private static final class PerProcess extends CsrfTokens {

		private final byte[] token;

		private PerProcess(byte[] token) {
			this.token = token;
		}

		@Override /* Overridden from CsrfTokens */
		byte[] expected(HttpServletRequest req, boolean create) {
			// This returns a copy, so a caller that alters the returned array cannot change the
			// held token.
			return token.clone();
		}

		@Override
		public String toString() {
			return "CsrfTokens.perProcess(token=<redacted>)";
		}
	}
}
