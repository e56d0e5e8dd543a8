package org.apache.juneau.commons.utils;

/**
 * Throwable helpers.
 */
public final class ThrowableUtils {

	private ThrowableUtils() {}

	/**
	 * Returns the throwable as a {@link RuntimeException}, wrapping it when it is not one.
	 *
	 * @param t The throwable.
	 * @return The same exception, or a wrapper.
	 */
	public static RuntimeException toRex(Throwable t) {
		return t instanceof RuntimeException t2 ? t2 : new RuntimeException(t);
	}
}
