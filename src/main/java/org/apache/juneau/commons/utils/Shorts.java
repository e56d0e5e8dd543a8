package org.apache.juneau.commons.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Short static helpers for argument checks, exceptions and null-safe conversions.
 */
public final class Shorts {

	private Shorts() {}

	/**
	 * Returns the value, refusing <jk>null</jk>.
	 *
	 * @param <T> The value type.
	 * @param name The argument name, used in the message.
	 * @param value The value.
	 * @return The value.
	 * @throws IllegalArgumentException If the value is <jk>null</jk>.
	 */
	public static <T> T reqnn(String name, T value) {
		if (value == null)
			throw iaex("Argument '%s' cannot be null.", name);
		return value;
	}

	/**
	 * Returns the string, refusing <jk>null</jk> or blank.
	 *
	 * @param name The argument name, used in the message.
	 * @param value The value.
	 * @return The value.
	 * @throws IllegalArgumentException If the value is <jk>null</jk> or blank.
	 */
	public static String reqnb(String name, String value) {
		if (ib(value))
			throw iaex("Argument '%s' cannot be null or blank.", name);
		return value;
	}

	/**
	 * Creates an {@link IllegalArgumentException} with a formatted message.
	 *
	 * @param fmt The {@link String#format(String, Object...)} pattern.
	 * @param args The pattern arguments.
	 * @return A new exception.
	 */
	public static IllegalArgumentException iaex(String fmt, Object...args) {
		return new IllegalArgumentException(args.length == 0 ? fmt : String.format(fmt, args));
	}

	/**
	 * Creates an {@link IllegalStateException} with a cause and a formatted message.
	 *
	 * @param cause The cause.
	 * @param fmt The {@link String#format(String, Object...)} pattern.
	 * @param args The pattern arguments.
	 * @return A new exception.
	 */
	public static IllegalStateException isex(Throwable cause, String fmt, Object...args) {
		return new IllegalStateException(String.format(fmt, args), cause);
	}

	/**
	 * Creates an {@link UnsupportedOperationException}.
	 *
	 * @param msg The message.
	 * @return A new exception.
	 */
	public static UnsupportedOperationException uoex(String msg) {
		return new UnsupportedOperationException(msg);
	}

	/**
	 * Returns a read-only view of a list.
	 *
	 * @param <T> The element type.
	 * @param value The list, may be <jk>null</jk>.
	 * @return A read-only view, or <jk>null</jk>.
	 */
	public static <T> List<T> u(List<T> value) {
		return value == null ? null : Collections.unmodifiableList(value);
	}

	/**
	 * Returns a read-only view of a map.
	 *
	 * @param <K> The key type.
	 * @param <V> The value type.
	 * @param value The map, may be <jk>null</jk>.
	 * @return A read-only view, or <jk>null</jk>.
	 */
	public static <K,V> Map<K,V> u(Map<K,V> value) {
		return value == null ? null : Collections.unmodifiableMap(value);
	}

	/**
	 * Returns the string form of an object.
	 *
	 * @param value The object, may be <jk>null</jk>.
	 * @return Its {@link Object#toString()}, or <jk>null</jk>.
	 */
	public static String s(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the arguments as an array.
	 *
	 * @param <T> The element type.
	 * @param values The values.
	 * @return The array.
	 */
	@SafeVarargs
	public static <T> T[] a(T...values) {
		return values;
	}

	/**
	 * Returns <jk>true</jk> if the object is not <jk>null</jk>.
	 *
	 * @param value The object.
	 * @return <jk>true</jk> if not <jk>null</jk>.
	 */
	public static boolean nn(Object value) {
		return value != null;
	}

	/**
	 * Null-safe string equality, ignoring case.
	 *
	 * @param a The first string.
	 * @param b The second string.
	 * @return <jk>true</jk> if both are <jk>null</jk> or equal ignoring case.
	 */
	public static boolean eqic(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Returns <jk>true</jk> if the string is <jk>null</jk> or empty.
	 *
	 * @param value The string.
	 * @return <jk>true</jk> if <jk>null</jk> or empty.
	 */
	public static boolean ie(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Returns <jk>true</jk> if the string is <jk>null</jk> or blank.
	 *
	 * @param value The string.
	 * @return <jk>true</jk> if <jk>null</jk> or blank.
	 */
	public static boolean ib(String value) {
		return value == null || value.isBlank();
	}

	/**
	 * Returns the first non-<jk>null</jk> value.
	 *
	 * @param <T> The value type.
	 * @param values The values.
	 * @return The first non-<jk>null</jk> value, or <jk>null</jk>.
	 */
	@SafeVarargs
	public static <T> T or(T...values) {
		for (var v : values)
			if (v != null)
				return v;
		return null;
	}
}
