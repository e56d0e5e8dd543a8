package org.apache.juneau.commons.svl.functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.juneau.commons.svl.VarFunction;
import org.apache.juneau.commons.svl.VarResolverException;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * {@link VarFunction} implementations over {@link Collection} values.
 *
 * <p>
 * {@code list(…)} constructs a list in place from its arguments. {@code take(…)} returns the leading elements of a
 * list and throws {@link VarResolverException} on a non-null, non-list input.
 *
 * <p>
 * <em>Collection-size cap.</em> The collection processed by {@code take(…)} is bounded by
 * {@code VarResolverSession.maxCollectionSize()}. When the collection is at or under the cap it is processed
 * unchanged; when it is larger, then (strict) a {@link VarResolverException} is thrown, <em>or</em> (non-strict) only
 * the first {@code maxCollectionSize} elements are processed.
 */
public final class CollectionFunctions {

	/**
	 * Bounds a collection to the session's {@code maxCollectionSize}: returns a copy of the collection when within the
	 * cap, and when oversized either (strict) throws {@link VarResolverException}, or (non-strict) returns the first
	 * {@code maxCollectionSize} elements.
	 */
	static List<Object> bounded(VarResolverSession session, String fn, Collection<?> c) {
		// The cap comes from the session, so each resolution can apply its own limit.
		var max = session.maxCollectionSize();
		// Even at or under the cap the result is a new list, so callers may modify it without
		// touching the input.
		if (c.size() <= max)
			return new ArrayList<>(c);
		if (session.isStrict())
			throw new VarResolverException("Function '%s' collection of %s elements exceeds the limit of %s", fn, c.size(), max);
		// Non-strict truncation keeps iteration order. With a cap of 3, a five-element list yields
		// its first three elements.
		var out = new ArrayList<>(max);
		for (var o : c) {
			if (out.size() >= max)
				break;
			out.add(o);
		}
		return out;
	}

	private CollectionFunctions() { /* non-instantiable */ }

	/** All collection-processing functions, for default registration. */
	public static final Class<? extends VarFunction>[] ALL = (Class<? extends VarFunction>[]) new Class<?>[] {
		ListFn.class, Take.class
	};

	//-----------------------------------------------------------------------------------------------------------------
	// list value construction
	//-----------------------------------------------------------------------------------------------------------------

	/** {@code list(…)} — constructs a literal list in place from its arguments, in argument order. */
	public static class ListFn implements VarFunction {
		@Override
		public String name() {
			return "list";
		}

		@Override
		public int minArity() {
			return 0;
		}

		@Override
		public int maxArity() {
			return Integer.MAX_VALUE;
		}

		@Override
		public String invoke(VarResolverSession session, List<Object> args) {
			return String.valueOf(invokeValue(session, args));
		}

		@Override
		public Object invokeValue(VarResolverSession session, List<Object> args) {
			// A copy, so later changes to the argument list don't show through the result.
			return new ArrayList<>(args);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// non-destructive selection
	//-----------------------------------------------------------------------------------------------------------------

	/** {@code take(list, n)} — the first {@code n} elements of a list, in input order. */
	public static class Take implements VarFunction {
		@Override
		public String name() {
			return "take";
		}

		@Override
		public int minArity() {
			return 2;
		}

		@Override
		public int maxArity() {
			return 2;
		}

		@Override
		public String invoke(VarResolverSession session, List<Object> args) {
			return String.valueOf(invokeValue(session, args));
		}

		/**
		 * Returns a new list holding the first {@code n} elements of the (size-bounded) input list; a {@code null}
		 * list yields an empty list.
		 */
		@Override
		public Object invokeValue(VarResolverSession session, List<Object> args) {
			var src = args.get(0);
			// The count is validated before the null check, so take(null, -1) still throws.
			var n = count(args.get(1));
			if (src == null)
				return new ArrayList<>();
			if (src instanceof Collection<?> c) {
				// Sized by the smaller value so that a large n such as Integer.MAX_VALUE does not
				// preallocate a huge array.
				var out = new ArrayList<>(Math.min(n, c.size()));
				// The cap applies to the whole input before n is used. In a strict session a list
				// over the cap throws even for take(list, 1). Any Collection is accepted, and a
				// set yields elements in its own iteration order.
				for (var o : bounded(session, "take", c)) {
					if (out.size() >= n)
						break;
					out.add(o);
				}
				return out;
			}
			throw new VarResolverException("Function 'take' argument 1 must be a list but got %s", src.getClass().getSimpleName());
		}

		private static int count(Object o) {
			// Accepts any Number holding a whole value from 0 to Integer.MAX_VALUE. For example,
			// 3.0 gives 3, while 2.5, -1, NaN and infinities are rejected. A numeric string such
			// as "3" is not a Number and falls to the last error.
			if (o instanceof Number x && x.doubleValue() == Math.rint(x.doubleValue()) && x.doubleValue() >= 0 && x.doubleValue() <= Integer.MAX_VALUE)
				return x.intValue();
			if (o instanceof Number)
				throw new VarResolverException("Function 'take' argument 2 must be a non-negative whole number but got %s", o);
			throw new VarResolverException("Function 'take' argument 2 must be a number but got %s", o == null ? "null" : o.getClass().getSimpleName());
		}
	}
}
