/*
 * Evaluates a parsed expression tree recursively against an ExprContext, with node() dispatching
 * each node kind to its handler. Operators go through session functions named "$op." plus an
 * operator name. Property reads go through path, elementProp and beanProp, which use a per-class
 * reflective cache. Indexing covers maps, lists, arrays and strings, and selection and projection
 * iterate under a budget shared through the context. In strict mode failures become an
 * ExprException carrying the source position; in lenient mode they become a FallThrough or a null
 * result.
 */
package org.apache.juneau.commons.svl;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

/**
 * A private tree-walking evaluator for the expression language.
 *
 * <p>
 * Operators, the ternary, the elvis, and selection/projection are delegated to registered {@code $op.*}
 * functions; {@code and}/{@code or} short-circuit and the elvis only evaluates its right side when the
 * left side is null.
 *
 * <p>
 * <b>Safety.</b> Property reads cannot reach reflection or JVM state ({@code class}, {@code getClass},
 * class loaders, threads, {@code Runtime}, processes); values of forbidden type are never returned.
 * Iteration is limited by {@code maxCollectionSize} and nesting by {@code maxExprDepth}.
 * Method calls on beans are not supported.
 */
final class ExprEvaluator {

	/** Signals that the expression cannot be evaluated (thrown in lenient mode only). */
	static final class FallThrough extends RuntimeException {
		private static final long serialVersionUID = 1L;
		FallThrough(String message) {
			// The false, false arguments make construction cheap: no stack trace is filled in and
			// suppressed exceptions are not recorded.
			super(message, null, false, false);
		}
	}

	/** Sentinel: member not found (distinct from null VALUES). */
	static final Object MISSING = new Object();

	private ExprEvaluator() {}

	/**
	 * Evaluates an expression tree.
	 *
	 * @param e The tree.
	 * @param ctx The evaluation context.
	 * @return The result of the evaluation.
	 */
	static Object eval(Expr e, ExprContext ctx) {
		// Deep recursion through node() can overflow the stack; that error is turned into an
		// ExprException at the root node's position, so callers see a single exception type.
		try {
			return node(e, ctx);
		} catch (StackOverflowError x) {
			throw new ExprException("expression too complex", ctx.source, e.pos(), x);
		}
	}

	// ====================================================================================================
	// Node dispatch
	// ====================================================================================================

	private static Object node(Expr e, ExprContext ctx) {
		// The node kinds are distinct record types, so the order of these checks does not change
		// the result; an unrecognised kind falls through to the AssertionError below.
		try {
			if (e instanceof Expr.Literal literal) {
				return literal.v();
			}
			if (e instanceof Expr.Ident ident) {
				// The looked-up value is filtered through scopeValue, so a forbidden-type variable
				// yields null in lenient mode and an error in strict mode.
				return scopeValue(ctx.lookup(ident.name(), ident.pos()), ident.pos(), ctx);
			}
			if (e instanceof Expr.VarRef varRef) {
				return varRef(varRef, ctx);
			}
			if (e instanceof Expr.Call callExpr) {
				return call(callExpr, ctx);
			}
			if (e instanceof Expr.Unary unary) {
				return unary(unary, ctx);
			}
			if (e instanceof Expr.Binary binary) {
				return binary(binary, ctx);
			}
			if (e instanceof Expr.Ternary ternary) {
				return ternary(ternary, ctx);
			}
			if (e instanceof Expr.Elvis elvis) {
				return elvis(elvis, ctx);
			}
			if (e instanceof Expr.Path path) {
				return path(path, ctx);
			}
			if (e instanceof Expr.Index index) {
				return index(index, ctx);
			}
			if (e instanceof Expr.Select select) {
				// Select and Project share iterate(); the boolean chooses between filtering
				// elements and mapping them.
				return iterate(select.target(), select.pred(), true, select.pos(), ctx);
			}
			if (e instanceof Expr.Project project) {
				return iterate(project.target(), project.map(), false, project.pos(), ctx);
			}
		} catch (ExprException | FallThrough x) {
			throw x;
		} catch (RuntimeException x) {
			throw new ExprException(describe(x), ctx.source, e.pos(), x);
		}
		throw new AssertionError("Unhandled node " + e);
	}

	/** Rejects scope values of forbidden type: an error in strict mode, null otherwise. */
	private static Object scopeValue(Object v, int pos, ExprContext ctx) {
		if (v != null && forbiddenType(v)) {
			if (ctx.strict) {
				throw err("value of type " + v.getClass().getName() + " is not allowed", pos, ctx);
			}
			return null;
		}
		return v;
	}

	private static String describe(Throwable x) {
		// Falls back to the simple class name when there is no message, so a message-less
		// NullPointerException is reported as "NullPointerException".
		return x.getMessage() == null ? x.getClass().getSimpleName() : x.getMessage();
	}

	// ====================================================================================================
	// Operators
	// ====================================================================================================

	private static ExprException err(String msg, int pos, ExprContext ctx) {
		return new ExprException(msg, ctx.source, pos);
	}

	private static VarFunction fn(String name, int pos, ExprContext ctx) {
		// Resolves an operator function. The message distinguishes a denied name from an
		// unregistered one; strict mode throws ExprException and lenient mode throws FallThrough.
		var f = ctx.session.findFunction(name);
		if (f == null) {
			var msg = ctx.session.isFunctionDenied(name) ? "operator '" + name + "' is not permitted" : "operator '" + name + "' is not available (no such function is registered)";
			if (ctx.strict) {
				throw err(msg, pos, ctx);
			}
			throw new FallThrough(msg);
		}
		return f;
	}

	private static Object invoke(VarFunction f, int pos, ExprContext ctx, Object... args) {
		try {
			// ExprException and FallThrough from the function keep their own positions. Any other
			// exception, checked ones included, is wrapped at this call's position.
			return f.invokeValue(ctx.session, Arrays.asList(args));
		} catch (ExprException | FallThrough x) {
			throw x;
		} catch (Exception x) {
			throw new ExprException(describe(x), ctx.source, pos, x);
		}
	}

	private static Object call(Expr.Call c, ExprContext ctx) {
		var n = c.fn();
		// Arity is checked before any argument is evaluated. A mismatch is an error even in
		// lenient mode, with an unbounded maximum shown as "any", e.g. "expected 1..any
		// argument(s), got 0".
		var f = ctx.session.findFunction(n);
		if (f == null) {
			var msg = ctx.session.isFunctionDenied(n) ? "function '" + n + "' is not permitted" : "unknown function '" + n + "'";
			if (ctx.strict) {
				throw err(msg, c.pos(), ctx);
			}
			throw new FallThrough(msg);
		}
		var count = c.args().size();
		if (count < f.minArity() || count > f.maxArity()) {
			throw err("function '" + n + "' expected " + f.minArity() + ".." + (f.maxArity() == Integer.MAX_VALUE ? "any" : f.maxArity()) + " argument(s), got " + count, c.pos(), ctx);
		}
		var args = new Object[count];
		// Arguments are all evaluated eagerly, left to right, before the function runs.
		for (var i = 0; i < count; i++) {
			args[i] = node(c.args().get(i), ctx);
		}
		return invoke(f, c.pos(), ctx, args);
	}

	private static Object unary(Expr.Unary u, ExprContext ctx) {
		// Maps the token to a function name, e.g. "-" becomes "$op.neg"; the operator function is
		// looked up before the operand is evaluated.
		var name = unaryName(u.op());
		if (name == null) {
			throw err("unknown unary operator '" + u.op() + "'", u.pos(), ctx);
		}
		var f = fn("$op." + name, u.pos(), ctx);
		return invoke(f, u.pos(), ctx, node(u.e(), ctx));
	}

	static String unaryName(String op) {
		return switch (op) { case "-" -> "neg"; case "+" -> "pos"; case "not" -> "not"; default -> null; };
	}

	static String binaryName(String op) {
		return switch (op) {
			case "and" -> "and"; case "or" -> "or"; case "+" -> "add"; case "-" -> "sub";
			case "*" -> "mul"; case "/" -> "div"; case "%" -> "mod"; case "==" -> "eq";
			case "!=" -> "ne"; case "<" -> "lt"; case "<=" -> "le"; case ">" -> "gt";
			case ">=" -> "ge"; case "matches" -> "matches"; default -> null;
		};
	}

	private static Object binary(Expr.Binary b, ExprContext ctx) {
		var o = b.op();
		// and/or are intercepted here even though binaryName maps them, because the generic path
		// below would evaluate both sides.
		if ("and".equals(o) || "or".equals(o)) {
			return andOr("and".equals(o), b.l(), b.r(), b.pos(), ctx);
		}
		var name = binaryName(o);
		if (name == null) {
			throw err("unknown operator '" + o + "'", b.pos(), ctx);
		}
		var f = fn("$op." + name, b.pos(), ctx);
		// Both operands are evaluated, left before right, and passed as two arguments.
		return invoke(f, b.pos(), ctx, node(b.l(), ctx), node(b.r(), ctx));
	}

	/** Short-circuit {@code and}/{@code or}: the right side is only evaluated when the left side does not decide. */
	private static Object andOr(boolean and, Expr l, Expr r, int pos, ExprContext ctx) {
		var f = fn(and ? "$op.and" : "$op.or", pos, ctx);
		// The left value is first combined with the operator's identity (true for and, false for
		// or). The Boolean result decides whether the right side is needed: "and" with false left
		// gives lb=false, and and != lb, so it returns false. "or" with true left gives lb=true,
		// and false != true, so it returns true. A non-Boolean function result fails the cast.
		var lb = (Boolean)invoke(f, pos, ctx, node(l, ctx), and ? Boolean.TRUE : Boolean.FALSE);
		if (and != lb) {
			return lb; // decided without evaluating the right side
		}
		return invoke(f, pos, ctx, lb, node(r, ctx));
	}

	private static Object ternary(Expr.Ternary t, ExprContext ctx) {
		var f = fn("$op.ternary", t.pos(), ctx);
		// The function picks between the markers TRUE and FALSE from the condition value, and only
		// the chosen branch expression is then evaluated.
		var chosen = (Boolean)invoke(f, t.pos(), ctx, node(t.c(), ctx), Boolean.TRUE, Boolean.FALSE);
		return node(chosen ? t.a() : t.b(), ctx);
	}

	private static Object elvis(Expr.Elvis el, ExprContext ctx) {
		var f = fn("$op.elvis", el.pos(), ctx);
		// The left side is always evaluated. The function receives (left, null) when it is
		// non-null, or (null, right) otherwise.
		var l = node(el.l(), ctx);
		if (l != null) {
			return invoke(f, el.pos(), ctx, l, null); // right side NOT evaluated
		}
		return invoke(f, el.pos(), ctx, null, node(el.r(), ctx));
	}

	// ====================================================================================================
	// Variables
	// ====================================================================================================

	private static Object varRef(Expr.VarRef v, ExprContext ctx) {
		var raw = v.raw();
		// Strips the first two characters and the last character of the raw text before
		// translating it with the session's variable lookup.
		var call = VarTemplateCompiler.translate(ctx.session::getVar, raw.substring(2, raw.length() - 1));
		if (call.error() != null) {
			if (ctx.strict) {
				throw new ExprException(call.error(), ctx.source, v.pos());
			}
			throw new FallThrough(call.error());
		}
		// The nesting counter is entered only after translation succeeds, and the finally block
		// always exits it, so a failing resolution cannot leave the counter raised.
		if (!ctx.session.enterExprVar()) {
			var msg = "Variable nested too deeply (max " + ctx.maxExprDepth + ")";
			if (ctx.strict) {
				throw new ExprException(msg, ctx.source, v.pos());
			}
			throw new FallThrough(msg);
		}
		try {
			return ctx.session.resolveValue(call.prefix(), call.body());
		} catch (VarResolverException x) {
			throw new ExprException(describe(x), ctx.source, v.pos(), x);
		} finally {
			ctx.session.exitExprVar();
		}
	}

	// ====================================================================================================
	// Property access
	// ====================================================================================================

	/** Signals that a property value is of a forbidden type. */
	private static final class Blocked extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Blocked(String message) {
			super(message, null, false, false);
		}
	}

	/** A bean getter threw or a property was not accessible: lenient mode resolves to null,
	 * strict mode reports an error. */
	private static final class GetterFailed extends RuntimeException {
		private static final long serialVersionUID = 1L;
		GetterFailed(String message, Throwable cause) {
			super(message, cause, false, false);
		}
	}

	/**
	 * Per-class cache holding zero-argument, non-void instance methods by name, public instance
	 * fields by name, and record component names.
	 */
	private static final class Props {
		final Map<String,Method> methods = new HashMap<>();
		final Map<String,Field> fields = new HashMap<>();
		final Set<String> recordNames = new HashSet<>();
	}

	/**
	 * Returns a version of the method declared in a public class or interface so that it can be
	 * invoked reflectively, falling back to the original otherwise.
	 */
	private static Method publicVersion(Class<?> c, Method m) {
		// A method declared in a non-public class may not be invocable, so an equivalent is
		// searched for. The search checks public superclasses other than c itself, then every
		// interface at each level. The lookup is by name with no parameters, matching the
		// zero-argument methods that are cached. If nothing is found the original is returned, and
		// invoking it may raise IllegalAccessException.
		if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			return m;
		}
		// Walk interfaces at every level of the class hierarchy
		for (var t = c; t != null; t = t.getSuperclass()) {
			if (t != c && Modifier.isPublic(t.getModifiers())) {
				try { return t.getMethod(m.getName()); } catch (NoSuchMethodException ignored) {}
			}
			for (var i : t.getInterfaces()) {
				var r = publicInterfaceMethod(i, m.getName());
				if (r != null) return r;
			}
		}
		return m;
	}

	/**
	 * Depth-first over superinterfaces, returning the first public zero-argument match or null.
	 */
	private static Method publicInterfaceMethod(Class<?> i, String name) {
		if (Modifier.isPublic(i.getModifiers())) {
			try { return i.getMethod(name); } catch (NoSuchMethodException ignored) {}
		}
		for (var s : i.getInterfaces()) {
			var r = publicInterfaceMethod(s, name);
			if (r != null) return r;
		}
		return null;
	}

	/**
	 * ClassValue computes the Props once per class and reuses it afterwards. putIfAbsent keeps the
	 * first zero-argument method that getMethods returns for each name.
	 */
	private static final ClassValue<Props> PROPS = new ClassValue<>() {
		@Override protected Props computeValue(Class<?> c) {
			var p = new Props();
			for (var m : c.getMethods()) {
				var mn = m.getName();
				if (m.getParameterCount() == 0 && ! Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
					&& ! "getClass".equals(mn) && ! "getDeclaringClass".equals(mn))
				p.methods.putIfAbsent(mn, publicVersion(c, m));
			}
			for (var f : c.getFields()) {
				if (! Modifier.isStatic(f.getModifiers())) p.fields.putIfAbsent(f.getName(), f);
			}
			// Record component names let accessors such as name() be read by their plain property
			// name.
			if (c.isRecord()) for (var rc : c.getRecordComponents()) p.recordNames.add(rc.getName());
			return p;
		}
	};

	/** Names that can reach System/JVM/reflection state — blocked on ANY object. */
	private static boolean blockedName(String name) {
		// The comparison ignores case, so "Class" and "GETCLASS" are blocked as well.
		return "class".equalsIgnoreCase(name) || "getClass".equalsIgnoreCase(name)
			|| "declaringClass".equalsIgnoreCase(name) || "getDeclaringClass".equalsIgnoreCase(name);
	}

	/** Values that must never appear as expression results. */
	private static boolean forbiddenType(Object v) {
		// instanceof is false for null, so null values are never treated as forbidden.
		return v instanceof Class || v instanceof ClassLoader || v instanceof Module
			|| v instanceof AccessibleObject || v instanceof Thread || v instanceof ThreadGroup
			|| v instanceof Runtime || v instanceof ProcessBuilder || v instanceof Process;
	}

	/** Types whose properties are read through {@link #safeProp(Object, String)}. */
	private static boolean isSafeJava(Class<?> c) {
		// Number and Boolean match no branch in safeProp, so any property read on them yields
		// MISSING.
		return c.isArray() || Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)
			|| CharSequence.class.isAssignableFrom(c) || Number.class.isAssignableFrom(c)
			|| c == Boolean.class || c == Optional.class;
	}

	private static boolean isJdk(Class<?> c) {
		var n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.") || n.startsWith("com.sun.");
	}

	/** Reads a property of an element: map key, then members of safe types, then bean getters/fields;
	 * returns {@link #MISSING} when none applies. */
	static Object elementProp(Object o, String name, ExprContext ctx, int pos) {
		// A null element yields MISSING rather than null. Blocked names and forbidden values are
		// errors in both modes. Unlike path(), other JDK types yield MISSING instead of an error,
		// and a present map key wins even when its value is null.
		if (o == null) {
			return MISSING;
		}
		if (blockedName(name)) {
			throw err("access to '" + name + "' is not allowed", pos, ctx);
		}
		var c = o.getClass();
		try {
			Object v;
			if (o instanceof Map<?,?> m && m.containsKey(name)) {
				v = m.get(name);
			} else if (isSafeJava(c)) {
				v = safeProp(o, name);
			} else if (isJdk(c)) {
				return MISSING; // unsupported: other JDK beans
			} else {
				v = beanProp(o, name);
			}
			if (forbiddenType(v)) {
				throw new Blocked("value of type " + v.getClass().getName() + " is not allowed");
			}
			return v;
		} catch (Blocked x) {
			throw err(x.getMessage(), pos, ctx);
		} catch (GetterFailed x) {
			if (ctx.strict) {
				throw new ExprException(x.getMessage(), ctx.source, pos, x.getCause());
			}
			return null; // lenient: a throwing getter resolves to null
		}
	}

	/** @return The property VALUE, or {@link #MISSING} when neither getter nor field exists. */
	private static Object beanProp(Object o, String name) {
		// Lookup order for property "active": the record accessor "active", then "getActive", then
		// "isActive" if it returns boolean or Boolean, then a public field "active". If none
		// exists the result is MISSING.
		var p = PROPS.get(o.getClass());
		Method m = null;
		if (p.recordNames.contains(name)) {
			m = p.methods.get(name);
		}
		if (m == null) {
			var cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			m = p.methods.get("get" + cap);
			if (m == null) {
				var b = p.methods.get("is" + cap);
				if (b != null && (b.getReturnType() == boolean.class || b.getReturnType() == Boolean.class)) {
					m = b;
				}
			}
		}
		try {
			Object v;
			if (m != null) {
				v = m.invoke(o);
			} else {
				var f = p.fields.get(name);
				if (f == null) {
					return MISSING;
				}
				v = f.get(o);
			}
			if (forbiddenType(v)) {
				throw new Blocked("value of type " + v.getClass().getName() + " is not allowed");
			}
			return v;
		} catch (IllegalAccessException x) {
			throw new GetterFailed("property '" + name + "' is not accessible", null);
		} catch (InvocationTargetException x) {
			var cause = x.getCause();
			if (cause instanceof Error err) {
				throw err; // errors are rethrown as is
			}
			throw new GetterFailed("property '" + name + "' threw " + cause, cause);
		}
	}

	/** Members of safe types; {@link #MISSING} when there is no such member. */
	private static Object safeProp(Object o, String name) {
		// Map keys take precedence over the pseudo-properties, so a map holding the key "size"
		// returns that entry instead of its size.
		if (o instanceof Map<?,?> m) {
			if (m.containsKey(name)) {
				return m.get(name);
			}
			return switch (name) { case "size" -> m.size(); case "empty" -> m.isEmpty(); default -> MISSING; };
		}
		if (o instanceof Collection<?> c) {
			return switch (name) { case "size" -> c.size(); case "empty" -> c.isEmpty(); default -> MISSING; };
		}
		if (o instanceof CharSequence s) {
			return switch (name) { case "length" -> s.length(); case "empty" -> s.isEmpty(); default -> MISSING; };
		}
		if (o instanceof Optional<?> p) {
			return switch (name) { case "present" -> p.isPresent(); case "empty" -> p.isEmpty(); default -> MISSING; };
		}
		// Arrays expose only "length".
		if (o.getClass().isArray()) {
			return "length".equals(name) ? Array.getLength(o) : MISSING;
		}
		return MISSING;
	}

	// ====================================================================================================
	// Chain steps
	// ====================================================================================================

	private static Object path(Expr.Path p, ExprContext ctx) {
		// A null target yields null when the step is null-safe or the mode is lenient; only
		// strict, non-null-safe access fails.
		var t = node(p.target(), ctx);
		if (t == null) {
			if (p.nullSafe() || !ctx.strict) {
				return null;
			}
			throw err("cannot read property '" + p.name() + "' of null", p.pos(), ctx);
		}
		var name = p.name();
		if (blockedName(name)) {
			throw err("access to '" + name + "' is not allowed", p.pos(), ctx);
		}
		var c = t.getClass();
		Object v;
		try {
			if (isSafeJava(c)) {
				v = safeProp(t, name);
			} else if (isJdk(c)) {
				// This ExprException is not caught by the Blocked or GetterFailed handlers below,
				// so it propagates in both modes.
				throw err("property access on type " + c.getName() + " is not allowed", p.pos(), ctx);
			} else {
				v = beanProp(t, name);
			}
			if (forbiddenType(v)) {
				throw new Blocked("value of type " + v.getClass().getName() + " is not allowed");
			}
		} catch (Blocked x) {
			throw err(x.getMessage(), p.pos(), ctx);
		} catch (GetterFailed x) {
			if (ctx.strict) {
				throw new ExprException(x.getMessage(), ctx.source, p.pos(), x.getCause());
			}
			return null; // lenient: a throwing getter resolves to null
		}
		// MISSING is never returned from here: strict mode reports the absent property and lenient
		// mode gives null.
		if (v == MISSING) {
			if (ctx.strict) {
				throw err("no property '" + name + "' on " + c.getSimpleName(), p.pos(), ctx);
			}
			return null;
		}
		return v;
	}

	/**
	 * found[0] separates an absent key from a key mapped to null. An integral number is also tried
	 * as a Long and, if it fits, as an Integer: key 1.0 tries 1L and then 1, while a key beyond
	 * the int range is tried only as a Long.
	 */
	private static Object mapGet(Map<?,?> m, Object k, boolean[] found) {
		if (m.containsKey(k)) {
			found[0] = true;
			return m.get(k);
		}
		// doubleValue() == longValue() tests for an integral value: 2.5 fails because 2.5 != 2, so
		// no alternative keys are tried.
		if (k instanceof Number n && n.doubleValue() == n.longValue()) {
			var l = n.longValue();
			var alts = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? new Object[]{ l, (int)l } : new Object[]{ l };
			for (var a : alts) {
				if (! a.equals(k) && m.containsKey(a)) {
					found[0] = true;
					return m.get(a);
				}
			}
		}
		return null;
	}

	/**
	 * The index expression is evaluated only after the target is known to be non-null. A
	 * non-integral index on a list, array or string is an error in both modes. An out-of-range
	 * index fails in strict mode, e.g. "index 3 out of range 0..2" for size 3, and gives null in
	 * lenient mode.
	 */
	private static Object index(Expr.Index x, ExprContext ctx) {
		var t = node(x.target(), ctx);
		if (t == null) {
			if (x.nullSafe() || !ctx.strict) {
				return null;
			}
			throw err("cannot index null", x.pos(), ctx);
		}
		var k = node(x.idx(), ctx);
		if (t instanceof Map<?,?> m) {
			var found = new boolean[1];
			var v = mapGet(m, k, found);
			if (found[0]) {
				if (forbiddenType(v)) {
					throw err("value of type " + v.getClass().getName() + " is not allowed", x.pos(), ctx);
				}
				return v;
			}
			if (ctx.strict) {
				throw err("no key '" + k + "'", x.pos(), ctx);
			}
			return null;
		}
		var isList = t instanceof List;
		if (isList || t.getClass().isArray()) {
			if (k instanceof Number n && n.doubleValue() == n.longValue()) {
				var i = n.longValue();
				var size = isList ? ((List<?>)t).size() : Array.getLength(t);
				if (i >= 0 && i < size) {
					var v = isList ? ((List<?>)t).get((int)i) : Array.get(t, (int)i);
					if (forbiddenType(v)) {
						throw err("value of type " + v.getClass().getName() + " is not allowed", x.pos(), ctx);
					}
					return v;
				}
				if (ctx.strict) {
					throw err("index " + i + " out of range 0.." + (size - 1), x.pos(), ctx);
				}
				return null;
			}
			throw err("index must be an integer but was " + k, x.pos(), ctx);
		}
		if (t instanceof CharSequence cs) {
			if (k instanceof Number n && n.doubleValue() == n.longValue()) {
				var i = n.longValue();
				var size = cs.length();
				if (i >= 0 && i < size) {
					// A character index yields a one-character String rather than a Character.
					return String.valueOf(cs.charAt((int)i));
				}
				if (ctx.strict) {
					throw err("index " + i + " out of range 0.." + (size - 1), x.pos(), ctx);
				}
				return null;
			}
			throw err("index must be an integer but was " + k, x.pos(), ctx);
		}
		throw err("cannot index " + t.getClass().getSimpleName(), x.pos(), ctx);
	}

	/**
	 * The operator function is looked up only to confirm it is available; its result is unused and
	 * the iteration happens here. This runs before the target is evaluated. The depth check fails
	 * when one more level would exceed maxExprDepth.
	 */
	private static Object iterate(Expr target, Expr body, boolean select, int pos, ExprContext ctx) {
		fn(select ? "$op.select" : "$op.project", pos, ctx);
		var t = node(target, ctx);
		if (t == null) {
			if (ctx.strict) {
				throw err("cannot iterate null", pos, ctx);
			}
			return null;
		}
		if (ctx.depth + 1 > ctx.maxExprDepth) {
			throw err("expression nested too deeply (max " + ctx.maxExprDepth + ")", pos, ctx);
		}
		Iterator<?> it;
		if (t instanceof Collection<?> c) {
			it = c.iterator();
		} else if (t.getClass().isArray()) {
			var n = Array.getLength(t);
			it = new Iterator<Object>() {
				int i;
				public boolean hasNext() {
					return i < n;
				}
				public Object next() {
					if (i >= n) {
						throw new NoSuchElementException();
					}
					return Array.get(t, i++);
				}
			};
		} else if (t instanceof Map<?,?> m) {
			var ei = m.entrySet().iterator();
			it = new Iterator<Object>() {
				public boolean hasNext() {
					return ei.hasNext();
				}
				public Object next() {
					if (! ei.hasNext()) {
						throw new NoSuchElementException();
					}
					var en = ei.next();
					// A fresh map is built for each entry, with "key" inserted before "value".
					var em = new LinkedHashMap<String,Object>();
					em.put("key", en.getKey());
					em.put("value", en.getValue());
					return em; // one map per entry with 'key' and 'value'
				}
			};
		} else {
			throw err("cannot iterate " + t.getClass().getSimpleName(), pos, ctx);
		}
		var out = new ArrayList<>();
		while (it.hasNext()) {
			// The counter sits in an array, so every context holding the same array shares one
			// count, and nothing here resets it. With maxCollectionSize 100, if an earlier
			// iteration used 60, this one stops after 40 elements. Lenient mode truncates the
			// result instead of failing.
			if (ctx.budget[0] >= ctx.maxCollectionSize) {
				if (ctx.strict) {
					throw err("collection iteration exceeds maxCollectionSize " + ctx.maxCollectionSize, pos, ctx);
				}
				break;
			}
			ctx.budget[0]++;
			var el = it.next();
			// In lenient mode a forbidden element becomes null in a projection, keeping positions
			// aligned, and is dropped from a selection.
			if (forbiddenType(el)) {
				if (ctx.strict) {
					throw err("value of type " + el.getClass().getName() + " is not allowed", pos, ctx);
				}
				if (! select) out.add(null);
				continue;
			}
			// The body runs in a context for the current element, and its result passes through
			// scopeValue before use.
			var r = scopeValue(node(body, ctx.element(el)), body.pos(), ctx);
			if (select) {
				// keep the element only when the predicate is true
				if (truth(r, body.pos(), ctx)) {
					out.add(el);
				}
			} else {
				out.add(r);
			}
		}
		return out;
	}

	/**
	 * Accepts a Boolean or the strings "true"/"false" in any case. Anything else, null included,
	 * fails in strict mode and counts as false in lenient mode.
	 */
	private static boolean truth(Object r, int pos, ExprContext ctx) {
		if (r instanceof Boolean b) {
			return b;
		}
		// boolean strings are accepted case-insensitively
		if (r instanceof String s) {
			if ("true".equalsIgnoreCase(s)) return true;
			if ("false".equalsIgnoreCase(s)) return false;
		}
		if (ctx.strict) {
			throw err("selection predicate must be boolean but was " + (r == null ? "null" : r.getClass().getSimpleName()), pos, ctx);
		}
		return false;
	}
}
