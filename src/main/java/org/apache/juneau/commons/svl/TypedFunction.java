/*
 * Turns plain Java methods into a callable function: the constructor collects public invoke
 * methods whose parameters are all String or int, keyed by parameter count. The lowest and highest
 * keys give the arity bounds, and each call picks the overload whose count matches, converts the
 * arguments and calls it reflectively.
 */
package org.apache.juneau.commons.svl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;

/**
 * A function written as public {@code invoke} overloads of {@code String} and {@code int} parameters; a call picks
 * the overload of its argument count.
 */
public abstract class TypedFunction implements VarFunction {

	private final TreeMap<Integer,Method> overloads = new TreeMap<>();

	/** Constructor. */
	protected TypedFunction() {
		for (var m : getClass().getMethods())
			if (m.getName().equals("invoke") && List.of(m.getParameterTypes()).stream().allMatch(t -> t == String.class || t == int.class)) {
				m.trySetAccessible();
				overloads.put(m.getParameterCount(), m);
			}
	}

	@Override /* VarFunction */
	public int minArity() {
		return overloads.firstKey();
	}

	@Override /* VarFunction */
	public int maxArity() {
		return overloads.lastKey();
	}

	@Override /* VarFunction */
	public String invoke(VarResolverSession session, List<Object> args) {
		var m = overloads.get(args.size());
		if (m == null)
			throw new VarResolverException("Function '%s' takes no %s argument(s)", name(), args.size());
		var a = new Object[args.size()];
		for (var i = 0; i < a.length; i++) {
			var o = args.get(i);
			// Int parameters truncate numbers (3.9 gives 3) or parse trimmed text (" 7 " gives 7);
			// other values for String parameters go through the session formatter.
			if (m.getParameterTypes()[i] == int.class)
				a[i] = o instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(o).trim());
			else
				a[i] = o == null || o instanceof String ? o : session.formatValue(o);
		}
		try {
			return (String)m.invoke(this, a);
		} catch (InvocationTargetException e) {
			// Runtime exceptions from the overload surface unwrapped; checked ones are wrapped.
			throw e.getCause() instanceof RuntimeException r ? r : new VarResolverException(e.getCause(), "Function '%s' failed", name());
		} catch (IllegalAccessException e) {
			throw new VarResolverException(e, "Function '%s' cannot be called", name());
		}
	}
}
