package org.apache.juneau.commons.svl;

import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.commons.utils.StringUtils;

/**
 * Subclass for simple vars that resolve to the first sub-var that resolves to a non-<jk>null</jk> value.
 *
 * <p>
 * Values are redirected to the subclass to let it decide how to resolve it.
 */
public abstract class MultipartResolvingVar extends SimpleVar {

	/**
	 * Constructor.
	 *
	 * @param name The name of the var.
	 */
	protected MultipartResolvingVar(String name) {
		super(name);
	}

	@Override /* SimpleVar */
	public String doResolve(VarResolverSession session, String s) throws Exception {
		// Without a comma, the whole body is a single trimmed argument.
		if (s.indexOf(',') == -1)
			return resolve(session, VarSplit.restoreCommas(s.trim()));
		// The first part that resolves to non-null wins, and later parts are never resolved.
		for (var part : StringUtils.splita(s)) {
			var v = resolve(session, VarSplit.restoreCommas(part));
			if (Shorts.nn(v))
				return v;
		}
		// This is reached when every part resolved to null.
		return null;
	}

	@Override /* Var */
	Object doResolveValue(VarResolverSession session, String s) throws Exception {
		// This follows the same first-non-null rule as doResolve, but for values.
		if (s.indexOf(',') == -1)
			return resolveValue(session, VarSplit.restoreCommas(s.trim()));
		for (var part : StringUtils.splita(s)) {
			var v = resolveValue(session, VarSplit.restoreCommas(part));
			if (Shorts.nn(v))
				return v;
		}
		return null;
	}

}
