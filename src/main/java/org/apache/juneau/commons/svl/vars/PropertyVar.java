package org.apache.juneau.commons.svl.vars;

import org.apache.juneau.commons.settings.PropertySource;
import org.apache.juneau.commons.settings.Settings;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Built-in <js>$P{key}</js> var resolver backed by {@link Settings}.
 *
 * <h5 class='section'>Precedence:</h5>
 * <p>
 * When the enclosing {@link VarResolverSession} carries a non-empty {@code PropertySource[]} bean:
 * <ol>
 * 	<li>An override on {@link Settings} for the key, returned as is.</li>
 * 	<li>The first present lookup among the scoped sources, in array order.</li>
 * 	<li>{@link Settings#get() Settings}.</li>
 * </ol>
 * <p>
 * Otherwise the value comes from {@link Settings} alone.
 */
public class PropertyVar extends DefaultingVar {

	/** Variable name. */
	public static final String NAME = "P";

	/** No-arg constructor. */
	public PropertyVar() {
		// allowRecurse is not overridden here, so the DefaultingVar behavior applies.
		super(NAME);
	}

	@Override
	public String resolve(VarResolverSession session, String key) {
		// A null session or a session with no PropertySource[] bean falls back to Settings alone.
		var scoped = session == null
			? null
			: session.getBean(PropertySource[].class).orElse(null);
		if (scoped != null && scoped.length != 0) {
			// An override takes precedence over every scoped source.
			if (Settings.get().isOverridden(key))
				return Settings.get().getOverride(key).orElse(null);
			for (var src : scoped) {
				// Null entries in the array are skipped.
				if (src != null) {
					var r = src.get(key);
					// The first source that has the key ends the search, even if its value is
					// empty, which gives null.
					if (r.isPresent()) return r.value().orElse(null);
				}
			}
			// Reached only when no scoped source has the key.
			return Settings.get().get(key).orElse(null);
		}
		return Settings.get().get(key).orElse(null);
	}
}
