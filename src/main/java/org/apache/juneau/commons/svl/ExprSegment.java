package org.apache.juneau.commons.svl;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * A template segment for a <c>#{...}</c> expression. It is evaluated at each resolution, and can be folded into a
 * <c>LiteralSegment</c> at compile time when the expression is stable.
*/
final class ExprSegment extends TemplateSegment {

	/** A scope that binds no names. */
	static final Function<String,Object> EMPTY_SCOPE = n -> null;

	/** The parsed expression. */
	private final Expr ast;

	/** The expression source, kept for error messages. */
	private final String source;

	ExprSegment(Expr ast, String source) {
		this.ast = ast;
		this.source = source;
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out) {
		out.append(render(session));
	}

	@Override
	void resolve(VarResolverSession session, StringBuilder out, UnaryOperator<String> encoder) {
		try {
			var v = evaluate(session);
			var text = format(session, v);
			// Structure values bypass the encoder; all other values are encoded after formatting.
			out.append(v instanceof Structure ? text : encoder.apply(text));
		} catch (ExprEvaluator.FallThrough e) {
			// An expression that falls through stays in the output as its literal source instead
			// of failing.
			out.append("#{").append(source).append('}');
		}
	}

	/**
	 * Renders this segment: evaluates it and formats the result as text. Evaluations that fall through
	 * render as the literal <c>#{expression}</c> source.
	 *
	 * @param session The resolution session.
	 * @return The rendered text.
	 */
	private String render(VarResolverSession session) {
		try {
			return format(session, evaluate(session));
		} catch (ExprEvaluator.FallThrough e) {
			return "#{" + source + "}";
		}
	}

	/**
	 * Evaluates the expression in this session.
	 *
	 * @param session The resolution session.
	 * @return The computed value.
	 */
	private Object evaluate(VarResolverSession session) {
		return ExprEvaluator.eval(ast, new ExprContext(session, session.scope(), null, source));
	}

	/**
	 * Attempts to fold this segment when the expression is stable: only literals, operators over them and stable
	 * var references appear.
	 *
	 * @param resolver The resolver being compiled.
	 * @return A <c>LiteralSegment</c> of the folded text, or <jk>null</jk> when folding cannot apply.
	 */
	LiteralSegment fold(VarResolver resolver) {
		// Stability is checked first, so folding never evaluates names, calls, selections or
		// projections.
		if (!stable(ast, resolver))
			return null;
		try {
			return foldText(resolver);
		} catch (RuntimeException e) {
			return null;  // Not folded; the expression is evaluated at render time instead.
		}
	}

	/**
	 * Formats a value as text through the session's value formatter. Formatter failures other than
	 * <c>ExprException</c> are wrapped in one.
	 *
	 * @param session The resolution session.
	 * @param value The value to format.
	 * @return The formatted text.
	 */
	private String format(VarResolverSession session, Object value) {
		try {
			return session.formatValue(value);
		} catch (ExprException e) {
			throw e;
		} catch (RuntimeException e) {
			// The error points at the root node's position.
			throw new ExprException("Value formatter failed: " + e.getMessage(), source, ast.pos(), e);
		}
	}

	/**
	 * Folds this expression to a <c>LiteralSegment</c> of formatted text.
	 *
	 * @param resolver The resolver being compiled.
	 * @return The folded literal segment, or <jk>null</jk> when the value is not <jk>null</jk>, a char sequence, a
	 * 	number or a boolean.
	 */
	private LiteralSegment foldText(VarResolver resolver) {
		// Folding uses a fresh session from the resolver, not any render-time session.
		var s = resolver.createSession();
		var v = evaluate(s);
		if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean)
			return new LiteralSegment(format(s, v), hasVarRef(ast));
		return null;  // Other values are not folded.
	}

	/**
	 * Tests whether an expression subtree contains a <c>VarRef</c>.
	 *
	 * @param e The expression subtree.
	 * @return <jk>true</jk> when the subtree contains a variable reference.
	 */
	private static boolean hasVarRef(Expr e) {
		// This is only called on trees that passed stable(), which rejects every node type not
		// handled here, so the final false never hides a VarRef.
		if (e instanceof Expr.VarRef)
			return true;
		if (e instanceof Expr.Unary x) return hasVarRef(x.e());
		if (e instanceof Expr.Binary x) return hasVarRef(x.l()) || hasVarRef(x.r());
		if (e instanceof Expr.Ternary x) return hasVarRef(x.c()) || hasVarRef(x.a()) || hasVarRef(x.b());
		if (e instanceof Expr.Elvis x) return hasVarRef(x.l()) || hasVarRef(x.r());
		if (e instanceof Expr.Path x) return hasVarRef(x.target());
		if (e instanceof Expr.Index x) return hasVarRef(x.target()) || hasVarRef(x.idx());
		return false;  // Other node types are not inspected.
	}

	/**
	 * Tests whether an expression is safe to fold at compile time: all leaves are literals or stable var references.
	 *
	 * @param e The expression node.
	 * @param r The resolver being compiled.
	 * @return <jk>true</jk> when the expression is safe to fold.
	 */
	private static boolean stable(Expr e, VarResolver r) {
		if (e instanceof Expr.Literal)
			return true;
		if (e instanceof Expr.Unary x) return stable(x.e(), r);
		if (e instanceof Expr.Binary x) return stable(x.l(), r) && stable(x.r(), r);
		if (e instanceof Expr.Ternary x) return stable(x.c(), r) && stable(x.a(), r) && stable(x.b(), r);
		if (e instanceof Expr.Elvis x) return stable(x.l(), r) && stable(x.r(), r);
		if (e instanceof Expr.Path x) return stable(x.target(), r);
		if (e instanceof Expr.Index x) return stable(x.target(), r) && stable(x.idx(), r);
		if (e instanceof Expr.VarRef x) return stableVarRef(x, r);
		return false;  // Ident / Call / Select / Project: not foldable at construction.
	}

	/**
	 * Tests whether a var reference is stable for compile-time folding.
	 *
	 * @param x The var reference.
	 * @param r The resolver being compiled.
	 * @return <jk>true</jk> when the reference is stable and its text can be folded.
	 */
	private static boolean stableVarRef(Expr.VarRef x, VarResolver r) {
		var raw = x.raw();
		// This strips "${" and "}", so "${a:b}" becomes "a:b".
		var call = VarTemplateCompiler.translate(r.getVarMap()::get, raw.substring(2, raw.length()-1));
		if (call.error() != null)
			return false;
		var v = call.varDef();
		var body = call.body();
		// A '$' in the body is passed along as a sign of a nested reference.
		if (! VarTemplateCompiler.isStable(v, body.indexOf('$') != -1))
			return false;
		return VarTemplateCompiler.foldStableVarText(r, v, s -> body) != null;
	}
}
