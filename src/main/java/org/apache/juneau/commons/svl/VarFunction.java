package org.apache.juneau.commons.svl;

import java.util.List;

/**
 * A function callable from a <c>#{...}</c> expression.
 */
public interface VarFunction {

	/**
	 * Returns the name the function is called by.
	 *
	 * @return The name.
	 */
	String name();

	/**
	 * Returns the least number of arguments.
	 *
	 * @return The least number of arguments.
	 */
	int minArity();

	/**
	 * Returns the greatest number of arguments ({@link Integer#MAX_VALUE} for any).
	 *
	 * @return The greatest number of arguments.
	 */
	int maxArity();

	/**
	 * Calls the function, giving text.
	 *
	 * @param session The session.
	 * @param args The evaluated arguments.
	 * @return The result as text.
	 */
	String invoke(VarResolverSession session, List<Object> args);

	/**
	 * Calls the function, giving a typed value; by default {@link #invoke(VarResolverSession, List)}.
	 *
	 * @param session The session.
	 * @param args The evaluated arguments.
	 * @return The result.
	 */
	default Object invokeValue(VarResolverSession session, List<Object> args) {
		return invoke(session, args);
	}
}
