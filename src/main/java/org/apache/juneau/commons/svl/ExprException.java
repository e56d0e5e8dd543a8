package org.apache.juneau.commons.svl;

/**
 * Thrown by the expression engine for parse and runtime failures.
 *
 * <p>The message carries a rendered, position-pointing snippet of the expression source.</p>
*/
public class ExprException extends VarResolverException {

	private static final long serialVersionUID = 1L;

	/**
	 * Renders an exception message with a position-pointing snippet of the expression source.
	 *
	 * @param message The human-readable description of the failure (already position-free).
	 * @param source The expression source, as written inside <c>#{...}</c>.
	 * @param pos The zero-based source offset to point at. Clamped to the source length.
	 * @return The rendered message: the message, an <c>at position N</c> note, the offending line, and a caret.
	 */
	private static String render(String message, String source, int pos) {
		// Clamping keeps the snippet valid for an offset past the end, while the message still
		// reports the unclamped pos. For example, pos 50 on a 10-character source reports 50 but
		// points just after the last character.
		var p = Math.max(0, Math.min(pos, source.length()));
		// When p is 0, the search starts at -1 and finds nothing, so ls becomes 0.
		var ls = source.lastIndexOf('\n', p - 1) + 1;  // Start of the line containing p.
		var le = source.indexOf('\n', p);
		if (le < 0) {
			le = source.length();  // End of the line containing p.
		}
		var line = source.substring(ls, le);
		var pad = new StringBuilder();  // Echo tabs so the caret lines up.
		// For example, with source "a +\n b ?" and pos 7, ls is 4, the line is " b ?", and three
		// pad characters put the caret under '?'.
		for (var i = ls; i < p; i++) {
			pad.append(source.charAt(i) == '\t' ? '\t' : ' ');
		}
		return message + " at position " + pos + ":\n" + line + "\n" + pad + '^';
	}

	/** The human-readable description of the failure, without the position snippet. */
	private final String baseMessage;

	/** The expression source, as written inside <c>#{...}</c>. */
	private final String source;

	/** The zero-based source offset the exception points at. */
	private final int pos;

	/**
	 * Creates a new expression exception pointing at the specified offset.
	 *
	 * @param message The human-readable description of the failure.
	 * @param source The expression source, as written inside <c>#{...}</c>.
	 * @param pos The zero-based offset in the source that the failure points at.
	 */
	public ExprException(String message, String source, int pos) {
		this(message, source, pos, null);
	}

	/**
	 * Creates a new expression exception pointing at the specified offset.
	 *
	 * @param message The human-readable description of the failure.
	 * @param source The expression source, as written inside <c>#{...}</c>.
	 * @param pos The zero-based offset in the source that the failure points at.
	 * @param cause The underlying cause, or <jk>null</jk>.
	 */
	public ExprException(String message, String source, int pos, Throwable cause) {
		super(cause, "%s", render(message, source, pos));
		this.baseMessage = message;
		this.source = source;
		this.pos = pos;
	}

	/**
	 * Returns the human-readable description of the failure, without the position snippet.
	 *
	 * @return The description, as passed to the constructor.
	 */
	public String getBaseMessage() { return baseMessage; }

	/**
	 * Returns the expression source, as written inside <c>#{...}</c>.
	 *
	 * @return The expression source.
	 */
	public String getSource() { return source; }

	/**
	 * Returns the zero-based source offset the exception points at.
	 *
	 * @return The source offset.
	 */
	public int getPos() { return pos; }
}
