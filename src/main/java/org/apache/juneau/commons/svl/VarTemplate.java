package org.apache.juneau.commons.svl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.juneau.commons.utils.ThrowableUtils;

/**
 * A pre-parsed, reusable variable template.
 *
 * <p>
 * <b>Threading:</b> A {@code VarTemplate} is stateless and safe to store in a constant and reuse across threads.
 * The bound {@link VarResolverSession} passed to {@link #resolve(VarResolverSession)} (and its siblings) carries
 * state and must not be shared across threads without external synchronization.
 *
 * <p>
 * Package-private-constructor: instances are created from within this package.
 */
public final class VarTemplate {

	private final String input;

	/** The owning resolver. */
	private final VarResolver resolver;

	private final TemplateSegment[] segments;
	private final boolean literal;
	private final String literalText;

	/** Top-level placeholders referenced in {@link #input}. */
	private final List<TemplateReference> references;

	/** {@code true} if any top-level segment is a literal flagged as a value literal. */
	private final boolean hasValueLiteral;

	/**
	 * Constructor.
	 *
	 * @param resolver
	 * 	The owning resolver.
	 * @param input
	 * 	The original template source string.
	 * @param segments
	 * 	Pre-parsed segment list.
	 */
	VarTemplate(VarResolver resolver, String input, TemplateSegment[] segments) {
		this(resolver, input, segments, List.of());
	}

	/**
	 * Constructor with precomputed references.
	 *
	 * @param resolver
	 * 	The owning resolver.
	 * @param input
	 * 	The original template source string.
	 * @param segments
	 * 	Pre-parsed segment list.
	 * @param references
	 * 	Top-level placeholder references.
	 */
	VarTemplate(VarResolver resolver, String input, TemplateSegment[] segments, List<TemplateReference> references) {
		// The three-argument constructor passes an empty immutable list here.
		this.references = references;
		this.resolver = resolver;
		this.input    = input;
		this.segments = segments;
		// Computed once so every resolve of a literal template skips the segment walk.
		this.literal  = computeIsLiteral(segments);
		// A value literal forces the encoder path even when the whole template is literal.
		var hv = false;
		if (segments != null)
			for (TemplateSegment seg : segments)
				if (seg instanceof LiteralSegment ls && ls.value)
					hv = true;
		this.hasValueLiteral = hv;
		// Null when any segment is not literal or input is null. The literal fast path in resolve
		// returns this value as is; resolveTo writes it only when it is not null.
		this.literalText = (literal && input != null) ? joinLiteralSegments(segments) : null;
	}

	/**
	 * Resolves this template using {@code session} state. Read-only against the template; carries no state.
	 *
	 * @param session
	 * 	The per-resolution session. Must not be shared across threads without external synchronization.
	 * @return The fully resolved string.
	 */
	public String resolve(VarResolverSession session) {
		if (literal)
			return literalText;
		// The non-literal path needs a non-null input, since its length presizes the builder.
		var sb = new StringBuilder(input.length() * 2);
		for (var seg : segments)
			seg.resolve(session, sb);
		return sb.toString();
	}

	/**
	 * Resolves this template, wrapping each leaf-segment output through {@code valueEncoder}.
	 *
	 * <p>
	 * Equivalent to {@link #resolve(VarResolverSession)} when {@code valueEncoder} is {@code null} or the template
	 * is fully literal and contains no value literals.
	 *
	 * @param session
	 * 	The per-resolution session.
	 * @param valueEncoder
	 * 	Encoder applied to each leaf-segment output independently. May be {@code null}.
	 * @return The fully resolved string.
	 */
	public String resolve(VarResolverSession session, UnaryOperator<String> valueEncoder) {
		// A null encoder, or a literal template without value literals, gives the same result as
		// plain resolve. Value literals still go through the segments so the encoder reaches them.
		if (valueEncoder == null || (literal && !hasValueLiteral))
			return resolve(session);
		var sb = new StringBuilder(input.length() * 2);
		for (var seg : segments)
			seg.resolve(session, sb, valueEncoder);
		return sb.toString();
	}

	/**
	 * Streaming resolve.
	 *
	 * @param session
	 * 	The per-resolution session.
	 * @param out
	 * 	The writer to stream resolved content to.
	 * @return {@code out} for chaining.
	 * @throws IOException
	 * 	If the underlying writer fails.
	 */
	public Writer resolveTo(VarResolverSession session, Writer out) throws IOException {
		if (literal && literalText != null) {
			out.write(literalText);
			return out;
		}
		for (var seg : segments)
			seg.resolveTo(session, out);
		return out;
	}

	/**
	 * Returns a supplier that resolves this template against {@code session}.
	 *
	 * <p>
	 * Convenience for binding to APIs that consume {@link Supplier Supplier&lt;String&gt;}.
	 *
	 * @param session
	 * 	The per-resolution session.
	 * @return A {@link Supplier} that calls {@link #resolve(VarResolverSession)} each time it is invoked.
	 */
	public Supplier<String> asSupplier(VarResolverSession session) {
		// Every call reuses the same session, so this supplier carries that session's threading
		// limits.
		return () -> resolve(session);
	}

	/**
	 * Returns a supplier that creates a fresh session from {@code vr} on every invocation and resolves this template.
	 *
	 * @param vr
	 * 	The variable resolver used to create a session for each invocation.
	 * @return A {@link Supplier} that calls {@link #resolve(VarResolverSession)} on a new session each time it is invoked.
	 */
	public Supplier<String> asSupplierWithFreshSessions(VarResolver vr) {
		// Each call gets its own session, so no session state carries over between invocations.
		return () -> resolve(vr.createSession());
	}

	/**
	 * Returns whether this template contains no variable references and is fully literal.
	 *
	 * @return {@code true} if the template has no variable references.
	 */
	public boolean isLiteral() { return literal; }

	/**
	 * Returns the top-level placeholder references in this template.
	 *
	 * @return The references list.
	 */
	public List<TemplateReference> references() { return references; }

	/**
	 * Returns the original template source string.
	 *
	 * @return The input template.
	 */
	public String getSource() { return input; }

	/**
	 * Returns the template's resolver back-reference.
	 *
	 * @return The owning resolver.
	 */
	VarResolver getResolver() { return resolver; }

	/**
	 * Returns the parsed segments.
	 *
	 * @return The parsed segments.
	 */
	TemplateSegment[] segments() { return segments; }

	//-----------------------------------------------------------------------------------------------------------------
	// Private helpers
	//-----------------------------------------------------------------------------------------------------------------

	private static boolean computeIsLiteral(TemplateSegment[] segments) {
		// No segments counts as literal, so such a template resolves straight to literalText.
		if (segments == null || segments.length == 0)
			return true;
		for (TemplateSegment seg : segments)
			if (!seg.isLiteral())
				return false;
		return true;
	}

	private static String joinLiteralSegments(TemplateSegment[] segments) {
		// Reached only from the constructor when every segment reported isLiteral; each segment is
		// cast to LiteralSegment.
		if (segments.length == 0)
			return "";
		// A single segment returns its text without building a new string.
		if (segments.length == 1)
			return ((LiteralSegment)segments[0]).text;
		var sb = new StringBuilder();
		for (var seg : segments)
			sb.append(((LiteralSegment)seg).text);
		return sb.toString();
	}

	/**
	 * Streaming resolve, rethrowing {@link IOException} as an unchecked exception.
	 *
	 * <p>
	 * Use this when the caller is in a context that does not permit checked exceptions.
	 *
	 * @param session
	 * 	The per-resolution session.
	 * @param out
	 * 	The writer to stream resolved content to.
	 * @return {@code out} for chaining.
	 */
	public Writer resolveToUnchecked(VarResolverSession session, Writer out) {
		try {
			return resolveTo(session, out);
		} catch (IOException e) {
			// Only IOException is converted here; unchecked exceptions from segments pass through
			// unchanged.
			throw ThrowableUtils.toRex(e);
		}
	}

	/**
	 * Diagnostic summary.
	 *
	 * @return String like: <js>"VarTemplate[Hello ${name}!]"</js>.
	 */
	@Override /* Overridden from Object */
	public String toString() {
		// A null input prints as "VarTemplate[null]".
		return "VarTemplate[" + input + "]";
	}
}
