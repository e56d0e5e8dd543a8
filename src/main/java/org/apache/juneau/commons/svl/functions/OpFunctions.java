package org.apache.juneau.commons.svl.functions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.List;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import org.apache.juneau.commons.svl.VarFunction;
import org.apache.juneau.commons.svl.VarResolverException;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * The <em>operator functions</em> — typed value operations surfaced as named {@code $F{…}} functions. Every
 * operator carries its name as its function name, so an operation reads as a plain function
 * ({@code $F{$op.eq(x, 30)}}) and composes with nested {@code $F} calls.
 *
 * <p>
 * Every op is a <em>value-producing</em> {@link VarFunction}: it overrides {@link VarFunction#invokeValue} to return
 * a <em>typed</em> Java object (a {@code Long}/{@code BigDecimal}/{@code Double} number, a {@code Boolean}, or one of
 * its operands), so typing flows through nested expressions and is only rendered to text by
 * {@link VarFunction#invoke}.
 *
 * <p>
 * Errors throw a {@link VarResolverException} naming the operator and the offending operand(s). Comparing a
 * {@code null} operand throws in a strict session and yields {@code false} otherwise.
 */
public final class OpFunctions {

	private OpFunctions() { /* non-instantiable */ }

	/** All operator functions, for default registration. */
	public static final Class<? extends VarFunction>[] ALL = (Class<? extends VarFunction>[]) new Class<?>[] {
		Add.class, Sub.class, Mul.class, Div.class, Mod.class,
		Eq.class, Ne.class, Lt.class, Le.class, Gt.class, Ge.class,
		And.class, Or.class, Not.class,
		Neg.class, Pos.class,
		Elvis.class, Ternary.class, Matches.class,
		Select.class, Project.class
	};

	/** Result of a numeric comparison involving NaN (neither less, equal nor greater). */
	private static final int UNORDERED = 2;

	//---------------------------------------------------------------------------------------------------------------
	// Shared op support
	//---------------------------------------------------------------------------------------------------------------

	/**
	 * Base for an operator function: fixed arity, string-identified, and value-producing — {@link
	 * #invokeValue} returns a <em>typed</em> Java object ({@link #apply}) and the string {@link #invoke} is
	 * that result's {@code toString()} (empty for {@code null}).
	 */
	abstract static class Op implements VarFunction {
	private final String name;
	private final int arity;

	Op(String name, int arity) {
		this.name = name;
		this.arity = arity;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int minArity() {
		return arity;
	}

	@Override
	public int maxArity() {
		return arity;
	}

	/** The operator's typed result over the already-evaluated operands (operands beyond the arity are null). */
	abstract Object apply(VarResolverSession s, Object a, Object b, Object c);

	@Override
	public Object invokeValue(VarResolverSession session, List<Object> args) {
		// Checked again here because apply reads fixed positions; a shorter list would otherwise
		// fail inside args.get.
		if (args.size() != arity)
			throw new VarResolverException("Operator '%s' requires %s argument(s) but got %s", name, arity, args.size());
		return apply(session, args.get(0), arity > 1 ? args.get(1) : null, arity > 2 ? args.get(2) : null);
	}

	@Override
	public String invoke(VarResolverSession session, List<Object> args) {
		final var r = invokeValue(session, args);
		// A null result, e.g. from elvis(null, null), renders as the empty string rather than
		// "null".
		return r == null ? "" : r.toString();
	}
	}

	//---------------------------------------------------------------------------------------------------------------
	// Shared typed numeric core: widening arithmetic, Number-aware comparison, value equality and
	// boolean reading over the un-rendered operand objects.
	//---------------------------------------------------------------------------------------------------------------

	private static String typeOf(Object o) {
		return o == null ? "null" : o.getClass().getSimpleName();
	}

	private static boolean isLong(Object o) {
		// Integer, Short and Byte are read as long. Other Number types such as AtomicLong are
		// non-numeric here and rejected by num.
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
	}

	private static boolean isDouble(Object o) {
		return o instanceof Double || o instanceof Float;
	}

	private static boolean isBig(Object o) {
		return o instanceof BigDecimal || o instanceof BigInteger;
	}

	private static boolean isNum(Object o) {
		return isLong(o) || isDouble(o) || isBig(o);
	}

	private static BigDecimal big(Object o) {
		if (o instanceof BigDecimal x)
			return x;
		if (o instanceof BigInteger bi)
			return new BigDecimal(bi);
		if (isDouble(o))
			return new BigDecimal(((Number)o).doubleValue());
		return BigDecimal.valueOf(((Number)o).longValue());
	}

	private static Number num(String op, Object o) {
		// Null and strings are rejected; text is never parsed as a number here.
		if (!isNum(o))
			throw new VarResolverException("Operator '%s' requires a numeric operand but got %s", op, typeOf(o));
		return (Number)o;
	}

	//---------------------------------------------------------------------------------------------------------------
	// Type-widening arithmetic → typed Object (long arithmetic widens to BigDecimal on overflow)
	//---------------------------------------------------------------------------------------------------------------

	/** Binary {@code +}: string concatenation when either operand is a String, else arithmetic. */
	static Object add(Object a, Object b) {
		// Only String triggers concatenation: "1" + 2 gives "12", and "x" + null gives "xnull".
		// Other CharSequence types fall to arithmetic and throw.
		if (a instanceof String || b instanceof String)
			return str(a) + str(b);
		return arith("+", a, b);
	}

	/** Binary numeric {@code + - * / %} (throws on a non-numeric operand). */
	static Object arith(String op, Object a, Object b) {
		final var x = num(op, a);
		final var y = num(op, b);
		// Any double or float operand makes the result a Double, even against a BigDecimal. Double
		// division never throws: 1.0 / 0 gives Infinity and 1.0 % 0 gives NaN.
		if (isDouble(x) || isDouble(y))
			return dbl(op, x.doubleValue(), y.doubleValue());
		// Only all-integral pairs stay in long. A BigInteger or BigDecimal on either side moves
		// the operation to BigDecimal.
		if (isLong(x) && isLong(y))
			return lng(op, x.longValue(), y.longValue());
		return bd(op, big(x), big(y));
	}

	private static Object dbl(String op, double x, double y) {
		return switch (op) {
			case "+" -> x + y;
			case "-" -> x - y;
			case "*" -> x * y;
			case "/" -> x / y;
			// Reached only for "%", the one remaining operator that callers pass.
			default -> x % y;
		};
	}

	private static VarResolverException zero(String op) {
		return new VarResolverException("Operator '%s' %s by zero", op, "/".equals(op) ? "division" : "modulo");
	}

	private static Object lng(String op, long x, long y) {
		try {
			return switch (op) {
				// The exact methods throw ArithmeticException on overflow, which the catch below
				// turns into BigDecimal. For example, Long.MAX_VALUE + 1 gives
				// 9223372036854775808.
				case "+" -> Math.addExact(x, y);
				case "-" -> Math.subtractExact(x, y);
				case "*" -> Math.multiplyExact(x, y);
				case "/" -> {
					// The zero check comes first so a zero divisor reports division by zero
					// directly.
					if (y == 0)
						throw zero(op);
					// Java's long division silently yields Long.MIN_VALUE for this pair, so it is
					// forced through the overflow path to give 9223372036854775808.
					if (x == Long.MIN_VALUE && y == -1)
						throw new ArithmeticException();
					// Integer division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
					yield x / y;
				}
				default -> {
					if (y == 0)
						throw zero(op);
					// The sign follows the dividend, so -7 % 3 is -1. Long.MIN_VALUE % -1 is 0 and
					// needs no special case.
					yield x % y;
				}
			};
			} catch (ArithmeticException e) {
				// Long overflow widens to exact BigDecimal
				return bd(op, BigDecimal.valueOf(x), BigDecimal.valueOf(y));
			}
	}

	private static Object bd(String op, BigDecimal x, BigDecimal y) {
		return switch (op) {
			case "+" -> x.add(y);
			case "-" -> x.subtract(y);
			case "*" -> x.multiply(y);
			case "/" -> {
				if (y.signum() == 0)
					throw zero(op);
				// An exact divide would throw for non-terminating results such as 1 / 3.
				// DECIMAL128 instead rounds to 34 significant digits, half-even.
				yield x.divide(y, MathContext.DECIMAL128);
			}
			default -> {
				if (y.signum() == 0)
					throw zero(op);
				// remainder keeps the dividend's sign, matching the long path.
				yield x.remainder(y);
			}
		};
	}

	/** Unary {@code -}. */
	static Object neg(Object a) {
		final var x = num("-", a);
		if (isDouble(x))
			return -x.doubleValue();
		if (isLong(x)) {
			final long l = x.longValue();
			// -Long.MIN_VALUE overflows back to itself in long, so that one value becomes
			// BigDecimal 9223372036854775808.
			return l == Long.MIN_VALUE ? BigDecimal.valueOf(l).negate() : (Object)(-l);
		}
		return big(x).negate();
	}

	//---------------------------------------------------------------------------------------------------------------
	// Number-aware comparison/equality (5 == 5.0, NaN unordered)
	//---------------------------------------------------------------------------------------------------------------

	private static int numCmp(Number x, Number y) {
		if (isDouble(x) && isDouble(y)) { // IEEE: NaN is unordered; ±Inf compare by sign
			final double dx = x.doubleValue();
			final double dy = y.doubleValue();
			if (Double.isNaN(dx) || Double.isNaN(dy))
				return UNORDERED;
			return dx < dy ? -1 : (dx > dy ? 1 : 0);
		}
		if (isDouble(x) || isDouble(y)) {
			// With exactly one double, NaN is unordered and an infinity lies beyond every finite
			// value. A finite double falls through to the exact BigDecimal comparison below.
			final double d = (isDouble(x) ? x : y).doubleValue();
			if (Double.isNaN(d))
				return UNORDERED;
			if (Double.isInfinite(d)) {
				final int sign = d > 0 ? 1 : -1;
				// The sign flips when the infinity is the right operand, so comparing 5 with
				// +Infinity gives -1.
				return isDouble(x) ? sign : -sign;
			}
		}
		if (isLong(x) && isLong(y))
			return Long.compare(x.longValue(), y.longValue());
		// compareTo ignores scale, so Long 5, Double 5.0 and BigDecimal 5.00 all compare as equal.
		return big(x).compareTo(big(y));
	}

	/** Equality: Number-aware across numeric types, else value equality (null-safe on either side). */
	static boolean eq(Object a, Object b) {
		if (isNum(a) && isNum(b))
			return numCmp((Number)a, (Number)b) == 0;
		// No cross-type coercion applies outside numbers, so "5" and 5 are unequal. Two nulls are
		// equal.
		return java.util.Objects.equals(a, b);
	}

	/** {@code < <= > >=}: Number-aware when both numeric, else natural order between identical types. */
	static boolean rel(VarResolverSession s, String op, Object a, Object b) {
		// A null session counts as non-strict.
		if (a == null || b == null) {
			// A null operand throws in strict mode and yields false in non-strict mode
			if (s != null && s.isStrict())
				throw new VarResolverException("Operator '%s' cannot compare null operand", op);
			return false;
		}
		final int c;
		if (isNum(a) && isNum(b)) {
			c = numCmp((Number)a, (Number)b);
		} else if (a.getClass() == b.getClass() && a instanceof Comparable<?> x) {
			// Normalized to -1/0/1 so a natural-order result can't be taken for UNORDERED
			c = Integer.signum(((Comparable<Object>)x).compareTo(b));
		} else
			throw new VarResolverException("Operator '%s' cannot compare %s with %s", op, typeOf(a), typeOf(b));
		// Any NaN makes all four relations false, including <= and >=.
		if (c == UNORDERED)
			return false;
		return switch (op) {
			case "<" -> c < 0;
			case "<=" -> c <= 0;
			case ">" -> c > 0;
			default -> c >= 0; // ">="
		};
	}

	//---------------------------------------------------------------------------------------------------------------
	// Boolean readers
	//---------------------------------------------------------------------------------------------------------------

	/**
	 * Lenient boolean read: a {@link Boolean} passes through, and so does a {@code "true"}/{@code "false"} string
	 * (case-insensitive). Anything else throws.
	 */
	static boolean bool(String op, Object o) {
		if (o instanceof Boolean b)
			return b;
		if (o instanceof String s) {
			// Only these two words are accepted. "yes", "1", " true" with spaces, and null all
			// throw.
			if ("true".equalsIgnoreCase(s))
				return true;
			if ("false".equalsIgnoreCase(s))
				return false;
		}
		throw new VarResolverException("Operator '%s' requires a boolean operand but got %s", op, typeOf(o));
	}

	/**
	 * Reads both boolean operands and combines them; the operands arrive already evaluated, so there is no
	 * short-circuiting.
	 */
	static boolean both(String op, Object a, Object b, boolean and) {
		final boolean x = bool(op, a);
		final boolean y = bool(op, b);
		// Both operands are validated even when the first decides the result, so and(false, "x")
		// throws.
		return and ? x && y : x || y;
	}

	//---------------------------------------------------------------------------------------------------------------
	// Rendering primitives
	//---------------------------------------------------------------------------------------------------------------

	/** Renders an operand as a string (doubles via {@link ArithmeticFunctions#render}, BigDecimals in plain form). */
	static String str(Object o) {
		// This rendering decides the concatenated text. Plain form avoids exponents, e.g.
		// BigDecimal 1E+3 renders as "1000".
		if (isDouble(o))
			return ArithmeticFunctions.render(((Number)o).doubleValue());
		if (o instanceof BigDecimal x)
			return x.toPlainString();
		return String.valueOf(o);
	}

	/** {@code matches} — whether the whole of {@code s} matches the regex. */
	static boolean matches(Object s, Object regex) {
		if (s instanceof CharSequence cs) {
			if (regex instanceof String r) {
				try {
					// matches() requires the whole subject to match, so "abc" against "b" is
					// false, unlike the find-based match function.
					return RegexFunctions.PATTERN_CACHE.get(r).matcher(cs).matches();
				} catch (PatternSyntaxException e) {
					// Rewrapped so the error names the operator and the offending pattern.
					throw new VarResolverException(e, "Operator 'matches' has an invalid regex '%s': %s", r, e.getDescription());
				}
			}
			throw new VarResolverException("Operator 'matches' requires a string regex but got %s", typeOf(regex));
		}
		throw new VarResolverException("Operator 'matches' requires a string subject but got %s", typeOf(s));
	}

	//---------------------------------------------------------------------------------------------------------------
	// Value operators (arithmetic) — type-widening, arity 2
	//---------------------------------------------------------------------------------------------------------------

	/**
	 * {@code $op.add(a, b)} — string concat if either side is a string, else a typed numeric
	 * addition that widens past {@code Long} to {@code BigDecimal}.
	 */
	public static class Add extends Op {
		/** Creates the {@code op.add} function. */
		public Add() {
			// The registered function name includes the "$op." prefix.
			super("$op.add", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.add(a, b);
		}
	}

	/** {@code $op.sub(a, b)} — typed numeric subtraction (long stays {@code Long}). */
	public static class Sub extends Op {
		/** Creates the {@code op.sub} function. */
		public Sub() {
			super("$op.sub", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.arith("-", a, b);
		}
	}

	/** {@code $op.mul(a, b)} — typed numeric multiplication. */
	public static class Mul extends Op {
		/** Creates the {@code op.mul} function. */
		public Mul() {
			super("$op.mul", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.arith("*", a, b);
		}
	}

	/** {@code $op.div(a, b)} — typed numeric division (long operands divide as integers; throws on /0). */
	public static class Div extends Op {
		/** Creates the {@code op.div} function. */
		public Div() {
			super("$op.div", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.arith("/", a, b);
		}
	}

	/** {@code $op.mod(a, b)} — typed numeric remainder (long stays {@code Long}; throws on %0). */
	public static class Mod extends Op {
		/** Creates the {@code op.mod} function. */
		public Mod() {
			super("$op.mod", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.arith("%", a, b);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// Comparison operators — Boolean, arity 2
	//---------------------------------------------------------------------------------------------------------------

	/** {@code $op.eq(a, b)} — Number-aware equality. */
	public static class Eq extends Op {
		/** Creates the {@code op.eq} function. */
		public Eq() {
			super("$op.eq", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.eq(a, b);
		}
	}

	/** {@code $op.ne(a, b)} — Number-aware inequality. */
	public static class Ne extends Op {
		/** Creates the {@code op.ne} function. */
		public Ne() {
			super("$op.ne", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return !OpFunctions.eq(a, b);
		}
	}

	/** {@code $op.lt(a, b)} — Number-aware ordering (null throws in strict mode, false in non-strict). */
	public static class Lt extends Op {
		/** Creates the {@code op.lt} function. */
		public Lt() {
			super("$op.lt", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.rel(s, "<", a, b);
		}
	}

	/** {@code $op.le(a, b)} — Number-aware ordering. */
	public static class Le extends Op {
		/** Creates the {@code op.le} function. */
		public Le() {
			super("$op.le", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.rel(s, "<=", a, b);
		}
	}

	/** {@code $op.gt(a, b)} — Number-aware ordering. */
	public static class Gt extends Op {
		/** Creates the {@code op.gt} function. */
		public Gt() {
			super("$op.gt", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.rel(s, ">", a, b);
		}
	}

	/** {@code $op.ge(a, b)} — Number-aware ordering. */
	public static class Ge extends Op {
		/** Creates the {@code op.ge} function. */
		public Ge() {
			super("$op.ge", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.rel(s, ">=", a, b);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// Boolean connectives — Boolean, arity 2/1
	//---------------------------------------------------------------------------------------------------------------

	/** {@code $op.and(p, q)} — logical conjunction (non-short-circuiting). */
	public static class And extends Op {
		/** Creates the {@code op.and} function. */
		public And() {
			super("$op.and", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.both("and", a, b, true);
		}
	}

	/** {@code $op.or(p, q)} — logical disjunction (non-short-circuiting). */
	public static class Or extends Op {
		/** Creates the {@code op.or} function. */
		public Or() {
			super("$op.or", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.both("or", a, b, false);
		}
	}

	/** {@code $op.not(p)} — logical negation. */
	public static class Not extends Op {
		/** Creates the {@code op.not} function. */
		public Not() {
			super("$op.not", 1);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return !OpFunctions.bool("not", a);
		}
	}

	/** {@code $op.neg(a)} — unary numeric negation (long stays {@code Long}, widens past {@code Long.MIN_VALUE}). */
	public static class Neg extends Op {
		/** Creates the {@code op.neg} function. */
		public Neg() {
			super("$op.neg", 1);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.neg(a);
		}
	}

	/** {@code $op.pos(a)} — unary numeric positive (the numeric identity; throws on a non-number). */
	public static class Pos extends Op {
		/** Creates the {@code op.pos} function. */
		public Pos() {
			super("$op.pos", 1);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			// The operand is returned as it is: an Integer stays Integer and a BigInteger is not
			// widened.
			return OpFunctions.num("+", a);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// Specialty: elvis / ternary / matches
	//---------------------------------------------------------------------------------------------------------------

	/** {@code $op.elvis(a, b)} — the first operand if non-null else the second (Groovy {@code ?:}). */
	public static class Elvis extends Op {
		/** Creates the {@code op.elvis} function. */
		public Elvis() {
			super("$op.elvis", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			// Only null falls through; an empty string or false is returned as the result.
			return a != null ? a : b;
		}
	}

	/** {@code $op.ternary(cond, a, b)} — the {@code cond} predicate selects {@code a} (true) or {@code b} (false). */
	public static class Ternary extends Op {
		/** Creates the {@code op.ternary} function. */
		public Ternary() {
			super("$op.ternary", 3);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			// Both branches are already evaluated. Only the condition is type-checked, and either
			// branch may be null.
			return OpFunctions.bool("?:", a) ? b : c;
		}
	}

	/** {@code $op.matches(s, regex)} — full-string regex match. */
	public static class Matches extends Op {
		/** Creates the {@code op.matches} function. */
		public Matches() {
			super("$op.matches", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			return OpFunctions.matches(a, b);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// Selection / projection — handled by the evaluator
	//---------------------------------------------------------------------------------------------------------------

	/** {@code $op.select(list, predicate)} — only evaluated by the expression evaluator; direct invocation throws. */
	public static class Select extends Op {
		/** Creates the {@code op.select} function. */
		public Select() {
			super("$op.select", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			// Reaching here means the call bypassed the evaluator; the exception thrown is not a
			// VarResolverException.
			throw new UnsupportedOperationException("evaluator-only");
		}
	}

	/** {@code $op.project(list, projection)} — only evaluated by the expression evaluator; direct invocation throws. */
	public static class Project extends Op {
		/** Creates the {@code op.project} function. */
		public Project() {
			super("$op.project", 2);
		}

		@Override
		Object apply(VarResolverSession s, Object a, Object b, Object c) {
			throw new UnsupportedOperationException("evaluator-only");
		}
	}
}
