package org.apache.juneau.commons.svl.functions;

import java.math.BigDecimal;

/**
 * Number rendering shared by the functions.
 */
public final class ArithmeticFunctions {

	private ArithmeticFunctions() {}

	/**
	 * Renders a double: a whole value without <js>".0"</js>, never in exponent form; NaN and infinities as Java writes
	 * them.
	 *
	 * @param d The value.
	 * @return The text.
	 */
	public static String render(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
	}
}
