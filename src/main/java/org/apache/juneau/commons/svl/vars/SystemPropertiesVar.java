package org.apache.juneau.commons.svl.vars;

import org.apache.juneau.commons.settings.SystemPropertyPropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$S{key}</js> against {@link System#getProperties()} via {@link SystemPropertyPropertySource}.
 *
 * <p>
 * A key that is not present in the source yields {@code null}.
 */
public class SystemPropertiesVar extends DefaultingVar {

	private final SystemPropertyPropertySource source = new SystemPropertyPropertySource();

	/** Variable name. */
	public static final String NAME = "S";

	/** Creates a {@link SystemPropertiesVar}. */
	public SystemPropertiesVar() { super(NAME); }

	@Override
	protected boolean allowRecurse() { return false; }

	@Override
	public String resolve(VarResolverSession session, String key) {
		var v = source.get(key);
		// A missing key and a key present without a value both give null.
		return v.isPresent() ? v.value().orElse(null) : null;
	}

	@Override
	protected boolean isStable() { return true; }
}
