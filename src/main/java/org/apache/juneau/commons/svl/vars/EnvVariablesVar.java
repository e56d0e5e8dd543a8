package org.apache.juneau.commons.svl.vars;

import org.apache.juneau.commons.settings.SystemEnvPropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$E{key}</js> against {@link System#getenv()} via {@link SystemEnvPropertySource}.
 *
 * <p>
 * A key that is not present in the source yields {@code null}.
 */
public class EnvVariablesVar extends DefaultingVar {

	private final SystemEnvPropertySource source = new SystemEnvPropertySource();

	/** Variable name. */
	public static final String NAME = "E";

	/** Creates an {@link EnvVariablesVar}. */
	public EnvVariablesVar() { super(NAME); }

	@Override
	protected boolean allowRecurse() { return false; }

	@Override
	public String resolve(VarResolverSession session, String varVal) {
		var v = source.get(varVal);
		// A missing key and a key present without a value both give null.
		return v.isPresent() ? v.value().orElse(null) : null;
	}

	@Override
	protected boolean isStable() { return true; }
}
