package org.apache.juneau.commons.svl;

import java.util.function.Function;

/**
 * The state of one expression evaluation: the session, the scope, the current selection/projection element and the
 * limits.
 */
final class ExprContext {

	final VarResolverSession session;
	final Function<String,Object> scope;
	final Object element;
	final String source;
	final boolean strict;
	final int maxExprDepth, maxCollectionSize, depth;
	/** Elements iterated so far, shared by the whole evaluation. */
	final int[] budget;

	ExprContext(VarResolverSession session, Function<String,Object> scope, Object element, String source) {
		this(session, scope, element, source, 0, new int[1]);
	}

	private ExprContext(VarResolverSession session, Function<String,Object> scope, Object element, String source, int depth, int[] budget) {
		this.session = session;
		this.scope = scope;
		this.element = element;
		this.source = source;
		this.strict = session.isStrict();
		this.maxExprDepth = session.maxExprDepth();
		this.maxCollectionSize = session.maxCollectionSize();
		this.depth = depth;
		this.budget = budget;
	}

	/** Looks a name up in the current element, then in the scope. */
	Object lookup(String name, int pos) {
		var v = ExprEvaluator.elementProp(element, name, this, pos);
		return v != ExprEvaluator.MISSING ? v : scope.apply(name);
	}

	/** A child context one level deeper whose current element is {@code el}. */
	ExprContext element(Object el) {
		return new ExprContext(session, scope, el, source, depth + 1, budget);
	}
}
