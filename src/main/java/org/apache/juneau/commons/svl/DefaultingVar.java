package org.apache.juneau.commons.svl;

/**
 * A var written <c>${NAME:key}</c> or <c>${NAME:key:default}</c>; the default is used when the key resolves to
 * <jk>null</jk> or empty.
 */
public abstract class DefaultingVar extends SimpleVar {

	/**
	 * Constructor.
	 *
	 * @param name The var name.
	 */
	protected DefaultingVar(String name) {
		super(name);
	}

	@Override /* Var */
	public String doResolve(VarResolverSession session, String arg) throws Exception {
		// The compiler joins the key and the default with the first comma; commas of the key are sentinels.
		var i = arg.indexOf(',');
		var v = resolve(session, VarSplit.restoreCommas(i < 0 ? arg : arg.substring(0, i)));
		return (v == null || v.isEmpty()) && i >= 0 ? VarSplit.restoreCommas(arg.substring(i + 1)) : v;
	}

	@Override /* Var */
	Object doResolveValue(VarResolverSession session, String arg) throws Exception {
		// The same key and default as doResolve, with the key's typed value.
		var i = arg.indexOf(',');
		var v = resolveValue(session, VarSplit.restoreCommas(i < 0 ? arg : arg.substring(0, i)));
		return (v == null || "".equals(v)) && i >= 0 ? VarSplit.restoreCommas(arg.substring(i + 1)) : v;
	}
}
