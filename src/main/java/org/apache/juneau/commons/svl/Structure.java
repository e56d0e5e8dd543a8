package org.apache.juneau.commons.svl;

import java.util.Collections;
import java.util.List;

/**
 * A list, block quote or table made by an expression, spelled out by the destination it is rendered for.
 *
 * @param kind The kind.
 * @param items The items of a list, or the one item of a block.
 * @param columns The column names of a table.
 * @param rows The rows of a table.
 */
public record Structure(Kind kind, List<?> items, List<String> columns, List<List<?>> rows) {

	/** The kinds of structure. */
	public enum Kind {
		/** Unordered list. */
		UL,
		/** Ordered list. */
		OL,
		/** Block quote. */
		BLOCK,
		/** Table. */
		TABLE
	}

	/**
	 * An unordered list.
	 *
	 * @param items The items.
	 * @return A new structure.
	 */
	public static Structure ul(List<?> items) {
		return new Structure(Kind.UL, items, List.of(), List.of());
	}

	/**
	 * An ordered list.
	 *
	 * @param items The items.
	 * @return A new structure.
	 */
	public static Structure ol(List<?> items) {
		return new Structure(Kind.OL, items, List.of(), List.of());
	}

	/**
	 * A block quote.
	 *
	 * @param item The quoted item.
	 * @return A new structure.
	 */
	public static Structure block(Object item) {
		return new Structure(Kind.BLOCK, Collections.singletonList(item), List.of(), List.of());
	}

	/**
	 * A table.
	 *
	 * @param columns The column names.
	 * @param rows The rows, one cell per column.
	 * @return A new structure.
	 */
	public static Structure table(List<String> columns, List<List<?>> rows) {
		return new Structure(Kind.TABLE, List.of(), columns, rows);
	}
}
