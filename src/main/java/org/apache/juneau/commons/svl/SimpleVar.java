package org.apache.juneau.commons.svl;

import java.io.Writer;

import org.apache.juneau.commons.utils.Shorts;

/**
 * Subclass for simple vars that resolve to a single string.
 */
public abstract class SimpleVar extends Var {

	/**
	 * Constructor.
	 *
	 * @param name The name of the var.
	 */
	protected SimpleVar(String name) {
		super(name, false);
	}

	@Override /* Var */
	public void resolveTo(VarResolverSession session, Writer w, String arg) throws Exception {
		// This always throws, so a SimpleVar can only be resolved to a string.
		throw Shorts.uoex("Cannot call streamTo() on SimpleVar class");
	}
}
