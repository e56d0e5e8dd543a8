package org.apache.juneau.commons.svl;

import java.util.Optional;
import java.util.function.Function;

import org.apache.juneau.commons.inject.BeanStore;

/**
 * The state of resolutions against one {@link VarResolver}: the scope of expressions, the value formatter and beans.
 * Not safe across threads.
 */
public class VarResolverSession {

	private final VarResolver resolver;
	private final BeanStore beans = new BeanStore();
	private Function<String,Object> scope = ExprSegment.EMPTY_SCOPE;
	private Function<Object,String> valueFormatter;
	private int exprVarDepth;

	VarResolverSession(VarResolver resolver) {
		this.resolver = resolver;
		this.valueFormatter = new JsonValueFormatter(resolver.maxCollectionSize, resolver.strict);
	}

	/**
	 * Returns the scope names of expressions are looked up in.
	 *
	 * @return The scope.
	 */
	public Function<String,Object> scope() { return scope; }

	/**
	 * Sets the scope names of expressions are looked up in.
	 *
	 * @param value The scope.
	 * @return This object.
	 */
	public VarResolverSession scope(Function<String,Object> value) {
		scope = value;
		return this;
	}

	/**
	 * Sets how expression values become text.
	 *
	 * @param value The formatter.
	 * @return This object.
	 */
	public VarResolverSession valueFormatter(Function<Object,String> value) {
		valueFormatter = value;
		return this;
	}

	/**
	 * Formats a value as text.
	 *
	 * @param value The value.
	 * @return The text.
	 */
	public String formatValue(Object value) {
		return valueFormatter.apply(value);
	}

	/**
	 * Adds a bean vars can read.
	 *
	 * @param <T> The bean type.
	 * @param type The type the bean is found by.
	 * @param bean The bean; <jk>null</jk> removes it.
	 * @return This object.
	 */
	public <T> VarResolverSession bean(Class<T> type, T bean) {
		beans.addBean(type, bean);
		return this;
	}

	/**
	 * Returns a bean.
	 *
	 * @param <T> The bean type.
	 * @param type The type the bean was added under.
	 * @return The bean, or empty.
	 */
	public <T> Optional<T> getBean(Class<T> type) { return beans.getBean(type); }

	/**
	 * Returns a function that may be called.
	 *
	 * @param name The function name.
	 * @return The function, or <jk>null</jk> when unknown or denied.
	 */
	public VarFunction findFunction(String name) { return resolver.findFunction(name); }

	/**
	 * Returns whether a registered function is kept out by the allowlist.
	 *
	 * @param name The function name.
	 * @return <jk>true</jk> if denied.
	 */
	public boolean isFunctionDenied(String name) { return resolver.isDenied(name); }

	/**
	 * Returns a var.
	 *
	 * @param name The var name.
	 * @return The var, or <jk>null</jk>.
	 */
	public Var getVar(String name) { return resolver.getVarMap().get(name); }

	/**
	 * Returns how many collection elements an evaluation may handle.
	 *
	 * @return The limit.
	 */
	public int maxCollectionSize() { return resolver.maxCollectionSize; }

	/**
	 * Returns whether the resolver is strict.
	 *
	 * @return <jk>true</jk> if strict.
	 */
	public boolean isStrict() { return resolver.strict; }

	int maxExprDepth() { return resolver.maxExprDepth; }

	/** Opens one var level; false once {@code maxExprDepth} levels are open. */
	boolean enterExprVar() {
		if (exprVarDepth >= resolver.maxExprDepth)
			return false;
		exprVarDepth++;
		return true;
	}

	void exitExprVar() {
		exprVarDepth--;
	}

	/** The typed value of {@code ${prefix:body}} for an expression. */
	Object resolveValue(String prefix, String body) {
		var v = getVar(prefix);
		if (v == null)
			throw new VarResolverException("Unknown variable '%s'", prefix);
		return resolveVar(v, prefix, v.allowNested() ? resolver.compile(body).resolve(this) : body, true);
	}

	/** Resolves a var over its resolved body, then resolves a text value again when the var allows recursion. */
	Object resolveVar(Var v, String prefix, String arg, boolean typed) {
		Object r;
		try {
			r = typed ? v.doResolveValue(this, arg) : v.doResolve(this, arg);
		} catch (VarResolverException e) {
			throw e;
		} catch (Exception e) {
			throw new VarResolverException(e, "Could not resolve variable '%s': %s", prefix, e.getMessage());
		}
		if (! (r instanceof String s && v.allowRecurse() && s.indexOf('$') != -1))
			return r;
		if (! enterExprVar())
			throw new VarResolverException("Variable nested too deeply (max %s)", resolver.maxExprDepth);
		try {
			return resolver.compile(s).resolve(this);
		} finally {
			exitExprVar();
		}
	}
}
