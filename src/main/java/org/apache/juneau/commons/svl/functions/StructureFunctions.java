package org.apache.juneau.commons.svl.functions;

import java.util.Collection;
import java.util.List;

import org.apache.juneau.commons.svl.Structure;
import org.apache.juneau.commons.svl.VarFunction;
import org.apache.juneau.commons.svl.VarResolverException;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Built-in {@link VarFunction functions} that turn collected values into a
 * {@link org.apache.juneau.commons.svl.Structure}: {@code ul}, {@code ol}, {@code block}, and {@code table}.
 *
 * <p>
 * {@code ul}, {@code ol} and {@code block} do not check the shape of their items. {@code table} takes a
 * list of column names and a list of rows, and requires every row to have exactly one cell per column.
 */
public final class StructureFunctions {

	private StructureFunctions() {}

	/** All structure functions. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final Class<? extends VarFunction>[] ALL = new Class[] {
		Ul.class, Ol.class, Block.class, Table.class
	};

	/** Shared name and arity handling; subclasses build the value. */
	abstract static class Base implements VarFunction {
		private final String name;
		private final int min, max;

		Base(String name, int min, int max) {
			this.name = name;
			this.min = min;
			this.max = max;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public int minArity() {
			return min;
		}

		@Override
		public int maxArity() {
			return max;
		}

		@Override
		public String invoke(VarResolverSession session, List<Object> args) {
			// The text form is String.valueOf of the built value, so a null value renders as
			// "null"; invokeValue keeps the structure itself.
			return String.valueOf(invokeValue(session, args));
		}

		@Override
		public abstract Object invokeValue(VarResolverSession session, List<Object> args);
	}

	/** A list given as one argument is spread; several arguments are the items themselves. */
	private static List<?> itemsOf(VarResolverSession session, String fn, List<Object> args) {
		// Only a single collection argument is spread, so ul(list) gives one item per element.
		// With two or more arguments, a collection stays one item.
		if (args.size() == 1 && args.get(0) instanceof Collection<?> c)
			return CollectionFunctions.bounded(session, fn, c);
		return CollectionFunctions.bounded(session, fn, args);
	}

	/** Unordered list. */
	public static class Ul extends Base {
		/** Creates a new {@link Ul} function instance. */
		public Ul() { super("ul", 1, Integer.MAX_VALUE); }
		@Override public Object invokeValue(VarResolverSession session, List<Object> args) {
			return Structure.ul(itemsOf(session, "ul", args));
		}
	}

	/** Ordered list. */
	public static class Ol extends Base {
		/** Creates a new {@link Ol} function instance. */
		public Ol() { super("ol", 1, Integer.MAX_VALUE); }
		@Override public Object invokeValue(VarResolverSession session, List<Object> args) {
			return Structure.ol(itemsOf(session, "ol", args));
		}
	}

	/** Block quote. */
	public static class Block extends Base {
		/** Creates a new {@link Block} function instance. */
		public Block() { super("block", 1, 1); }
		@Override public Object invokeValue(VarResolverSession session, List<Object> args) {
			// Arity is exactly 1, so index 0 always exists; a collection argument is kept whole
			// and not spread.
			return Structure.block(args.get(0));
		}
	}

	/** Table; shape-validates the collected value. */
	public static class Table extends Base {
		/** Creates a new {@link Table} function instance. */
		public Table() { super("table", 2, 2); }

		private static List<?> listArg(VarResolverSession session, String fn, int idx, Object o) {
			if (o instanceof Collection<?> c)
				return CollectionFunctions.bounded(session, fn, c);
			// idx is zero-based but the message is one-based, so idx 1 reports "argument 2"; a
			// null argument is reported as "null".
			throw new VarResolverException("Function '%s' argument %s must be a list but got %s",
				fn, idx + 1, o == null ? "null" : o.getClass().getSimpleName());
		}

		@Override public Object invokeValue(VarResolverSession session, List<Object> args) {
			// One row of column names.
			List<?> header = listArg(session, "table", 0, args.get(0));
			java.util.ArrayList<String> cols = new java.util.ArrayList<>();
			for (Object o : header) {
				// Only the header rejects null; null cells in rows are accepted.
				if (o == null)
					throw new VarResolverException("Function 'table' header must not contain null");
				// Header cells become text, so a number 5 names column "5".
				cols.add(String.valueOf(o));
			}
			java.util.ArrayList<List<?>> rows = new java.util.ArrayList<>();
			// Row numbers in the error message start at 0.
			int n = 0;
			for (Object r : listArg(session, "table", 1, args.get(1))) {
				// Each row must itself be a collection; a failure is reported against argument 2.
				List<?> row = listArg(session, "table", 1, r);
				// Every row has one cell per column.
				if (row.size() != cols.size())
					throw new VarResolverException(
						"Function 'table' row %s has %s cells but the header has %s columns",
						n, row.size(), cols.size());
				rows.add(row);
				n++;
			}
			// An empty row list is accepted, and an empty header accepts only empty rows.
			return Structure.table(cols, rows);
		}
	}
}
