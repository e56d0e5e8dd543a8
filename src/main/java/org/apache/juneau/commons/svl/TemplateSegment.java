/*
 * Defines a compiled template piece that appends its resolved text to a builder, optionally
 * through an encoder.
 */
package org.apache.juneau.commons.svl;

import java.io.IOException;
import java.io.Writer;
import java.util.function.UnaryOperator;

/**
 * One compiled piece of a {@link VarTemplate}.
 */
abstract class TemplateSegment {

	abstract void resolve(VarResolverSession session, StringBuilder out);

	abstract void resolve(VarResolverSession session, StringBuilder out, UnaryOperator<String> encoder);

	/**
	 * Buffers the whole value before writing, so subclasses stream by overriding.
	 */
	void resolveTo(VarResolverSession session, Writer out) throws IOException {
		var sb = new StringBuilder();
		resolve(session, sb);
		out.write(sb.toString());
	}

	boolean isLiteral() {
		return false;
	}
}
