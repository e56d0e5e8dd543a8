package org.apache.juneau.commons.svl;

/**
 * A name a template refers to, with its span in the template.
 *
 * @param kind What is referred to.
 * @param name The var prefix, identifier or function name; for {@link Kind#SYNTAX} the error message.
 * @param bound Whether the name is known to the resolver.
 * @param listName The list an identifier is read from inside a selection or projection, or <jk>null</jk>.
 * @param start The start offset in the template.
 * @param end The end offset in the template.
 */
public record TemplateReference(Kind kind, String name, boolean bound, String listName, int start, int end) {

	/** The kinds of reference. */
	public enum Kind {
		/** A <c>${...}</c> var. */
		VAR,
		/** A name in an expression, or the key of a default-prefix var. */
		IDENT,
		/** A function or operator. */
		FUNCTION,
		/** A syntax error. */
		SYNTAX
	}
}
