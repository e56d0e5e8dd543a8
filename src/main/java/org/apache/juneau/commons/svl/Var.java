package org.apache.juneau.commons.svl;

import java.io.Writer;

/**
 * A variable written <c>${NAME:arg}</c> in a template.
 */
public abstract class Var {

	final String name;
	final boolean streamed;

	/**
	 * Constructor.
	 *
	 * @param name The var name, the prefix before the <js>':'</js>.
	 * @param streamed Whether the var writes its value through {@link #resolveTo(VarResolverSession, Writer, String)}.
	 */
	protected Var(String name, boolean streamed) {
		this.name = name;
		this.streamed = streamed;
	}

	/**
	 * Resolves the var.
	 *
	 * @param session The session.
	 * @param arg The var body.
	 * @return The value, or <jk>null</jk>.
	 * @throws Exception If the value could not be read.
	 */
	public abstract String resolve(VarResolverSession session, String arg) throws Exception;

	/**
	 * Writes the value of a streamed var.
	 *
	 * @param session The session.
	 * @param w The writer.
	 * @param arg The var body.
	 * @throws Exception If the value could not be written.
	 */
	public abstract void resolveTo(VarResolverSession session, Writer w, String arg) throws Exception;

	/**
	 * Resolves the var as the template calls it; by default {@link #resolve(VarResolverSession, String)}.
	 *
	 * @param session The session.
	 * @param arg The var body.
	 * @return The value, or <jk>null</jk>.
	 * @throws Exception If the value could not be read.
	 */
	public String doResolve(VarResolverSession session, String arg) throws Exception {
		return resolve(session, arg);
	}

	/**
	 * Resolves the var to a typed value for an expression; by default {@link #resolve(VarResolverSession, String)}.
	 *
	 * @param session The session.
	 * @param arg The var body.
	 * @return The value, or <jk>null</jk>.
	 * @throws Exception If the value could not be read.
	 */
	public Object resolveValue(VarResolverSession session, String arg) throws Exception {
		return resolve(session, arg);
	}

	Object doResolveValue(VarResolverSession session, String arg) throws Exception {
		return resolveValue(session, arg);
	}

	/**
	 * Whether <c>${...}</c> inside the body is resolved first.
	 *
	 * @return <jk>true</jk> by default.
	 */
	protected boolean allowNested() {
		return true;
	}

	/**
	 * Whether a value holding <js>'$'</js> is resolved again.
	 *
	 * @return <jk>true</jk> by default.
	 */
	protected boolean allowRecurse() {
		return true;
	}

	/**
	 * Whether the value never changes, so that it may be folded when the template is compiled.
	 *
	 * @return <jk>false</jk> by default.
	 */
	protected boolean isStable() {
		return false;
	}

	/**
	 * Whether the var can resolve in this session.
	 *
	 * @param session The session.
	 * @return <jk>true</jk> by default.
	 */
	protected boolean canResolve(VarResolverSession session) {
		return true;
	}
}
