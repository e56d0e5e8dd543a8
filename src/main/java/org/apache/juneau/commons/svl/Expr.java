package org.apache.juneau.commons.svl;

import java.util.List;

/**
 * A node of a parsed <c>#{...}</c> expression. Each node records its offset in the expression source.
 */
sealed interface Expr {

	/**
	 * Returns the zero-based offset of this node in the expression source.
	 *
	 * @return The offset.
	 */
	int pos();

	/** A literal value. */
	record Literal(Object v, int pos) implements Expr {}

	/** A name looked up in the current element, then the scope. */
	record Ident(String name, int pos) implements Expr {}

	/** An inline <c>${...}</c> reference, with its raw text. */
	record VarRef(String raw, int pos) implements Expr {}

	/** A function call. */
	record Call(String fn, List<Expr> args, int pos) implements Expr {}

	/** A unary operator. */
	record Unary(String op, Expr e, int pos) implements Expr {}

	/** A binary operator. */
	record Binary(String op, Expr l, Expr r, int pos) implements Expr {}

	/** <c>c ? a : b</c>. */
	record Ternary(Expr c, Expr a, Expr b, int pos) implements Expr {}

	/** <c>l ?: r</c>. */
	record Elvis(Expr l, Expr r, int pos) implements Expr {}

	/** A property read: <c>target.name</c> or <c>target?.name</c>. */
	record Path(Expr target, String name, boolean nullSafe, int pos) implements Expr {}

	/** An index read: <c>target[idx]</c> or <c>target?.[idx]</c>. */
	record Index(Expr target, Expr idx, boolean nullSafe, int pos) implements Expr {}

	/** A selection: <c>target.?[pred]</c>. */
	record Select(Expr target, Expr pred, int pos) implements Expr {}

	/** A projection: <c>target.![map]</c>. */
	record Project(Expr target, Expr map, int pos) implements Expr {}
}
