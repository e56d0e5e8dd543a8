/*
 * Resolves a ${...} reference on every resolution: an unknown var (null varDef) emits the stored
 * fallthrough text, while a known one hands its body to the session's resolveVar and prints the
 * value, or nothing for null. Streamed vars write directly to the Writer.
 */
package org.apache.juneau.commons.svl;

import java.io.IOException;
import java.io.Writer;
import java.util.function.UnaryOperator;

/**
 * A <c>${...}</c> reference, resolved at each resolution.
 */
final class VarRefSegment extends TemplateSegment {

	private final Var varDef;
	private final String prefix, fallthrough;
	private final VarTemplate body;
	private final boolean hasInternalVar;

	VarRefSegment(Var varDef, String prefix, VarTemplate body, boolean hasInternalVar, String fallthrough) {
		this.varDef = varDef;
		this.prefix = prefix;
		this.body = body;
		this.hasInternalVar = hasInternalVar;
		this.fallthrough = fallthrough;
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out) {
		out.append(varDef == null ? fallthrough : value(session));
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out, UnaryOperator<String> encoder) {
		// The encoder applies only to the var's value, never to fallthrough text.
		out.append(varDef == null ? fallthrough : encoder.apply(value(session)));
	}

	@Override
	void resolveTo(VarResolverSession session, Writer out) throws IOException {
		if (varDef == null || ! varDef.streamed) {
			super.resolveTo(session, out);
			return;
		}
		try {
			varDef.resolveTo(session, out, arg(session));
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new VarResolverException(e, "Could not resolve variable '%s': %s", prefix, e.getMessage());
		}
	}

	/** The body handed to the var: resolved when the var allows nesting, else as written. */
	private String arg(VarResolverSession session) {
		// The raw source is passed only when the var refuses nesting and the body holds an inner
		// var.
		return varDef.allowNested() || ! hasInternalVar ? body.resolve(session) : body.getSource();
	}

	private String value(VarResolverSession session) {
		var v = session.resolveVar(varDef, prefix, arg(session), false);
		return v == null ? "" : v.toString();
	}
}
