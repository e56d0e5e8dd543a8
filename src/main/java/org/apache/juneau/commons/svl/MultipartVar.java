package org.apache.juneau.commons.svl;

import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.commons.utils.StringUtils;

/**
 * Subclass for simple vars that convert the input string to multiple arguments using comma-delimited syntax.
 */
public abstract class MultipartVar extends SimpleVar {

	/**
	 * Constructor.
	 *
	 * @param name The name of the var.
	 */
	protected MultipartVar(String name) {
		super(name);
	}

	@Override /* Var */
	public String resolve(VarResolverSession session, String s) {
		// Without a comma, args holds one entry, the trimmed body. Otherwise it holds one entry
		// per split part, each passed through restoreCommas.
		var args = (s.indexOf(',') == -1) ? Shorts.a(s.trim()) : StringUtils.splita(s);
		for (var i = 0; i < args.length; i++)
			args[i] = VarSplit.restoreCommas(args[i]);
		return resolve(session, args);
	}

	/**
	 * Resolves this variable.
	 *
	 * @param session The current session.
	 * @param args The comma-delimited arguments.
	 * @return The resolved value, or <jk>null</jk> if the value couldn't be resolved.
	 */
	public abstract String resolve(VarResolverSession session, String[] args);
}
