package org.apache.juneau.commons.svl;

import java.util.function.UnaryOperator;

/**
 * Literal text, or a value folded at compile time (which the encoder still applies to).
 */
final class LiteralSegment extends TemplateSegment {

	final String text;
	/** True for a folded value, false for template text. */
	final boolean value;

	LiteralSegment(String text) {
		this(text, false);
	}

	LiteralSegment(String text, boolean value) {
		this.text = text;
		this.value = value;
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out) {
		out.append(text);
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out, UnaryOperator<String> encoder) {
		out.append(value ? encoder.apply(text) : text);
	}

	@Override
	boolean isLiteral() {
		return true;
	}
}
