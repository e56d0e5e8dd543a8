package org.apache.juneau.commons.svl;

/**
 * Thrown when a variable, function or expression cannot be resolved.
 */
public class VarResolverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param fmt The message, a {@link String#format(String, Object...)} pattern when args are given.
	 * @param args The message arguments.
	 */
	public VarResolverException(String fmt, Object...args) {
		this(null, fmt, args);
	}

	/**
	 * Constructor.
	 *
	 * @param cause The cause, or <jk>null</jk>.
	 * @param fmt The message, a {@link String#format(String, Object...)} pattern when args are given.
	 * @param args The message arguments.
	 */
	public VarResolverException(Throwable cause, String fmt, Object...args) {
		super(args.length == 0 ? fmt : String.format(fmt, args), cause);
	}
}
