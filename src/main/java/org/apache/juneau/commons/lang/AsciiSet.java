package org.apache.juneau.commons.lang;

/**
 * An immutable set of ASCII characters.
 */
public final class AsciiSet {

	private final boolean[] chars = new boolean[128];

	private AsciiSet(String s) {
		for (var c : s.toCharArray())
			if (c < 128)
				chars[c] = true;
	}

	/**
	 * Creates a set of the given characters.
	 *
	 * @param chars The characters.
	 * @return A new set.
	 */
	public static AsciiSet of(String chars) {
		return new AsciiSet(chars);
	}

	/**
	 * Returns <jk>true</jk> if the character is in this set.
	 *
	 * @param c The character.
	 * @return <jk>true</jk> if the character is in this set.
	 */
	public boolean contains(char c) {
		return c < 128 && chars[c];
	}
}
