package org.apache.juneau.commons.svl.vars;

import java.nio.file.Path;

import org.apache.juneau.commons.settings.DotenvPropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$EF{key}</js> against environment files via {@link DotenvPropertySource}.
 *
 * <p>
 * The built-in <c>$EF{}</c> uses a default {@link DotenvPropertySource}; {@link #create(Path)} reads
 * the given file.
 */
public class EnvFileVar extends DefaultingVar {

	/** Variable name. */
	public static final String NAME = "EF";

	private final DotenvPropertySource source;

	/**
	 * Creates an {@link EnvFileVar} bound to the given {@link Path}.
	 *
	 * @param path The env file to read.
	 * @return A new {@link EnvFileVar} for the supplied path.
	 */
	public static EnvFileVar create(Path path) {
		return new EnvFileVar(path);
	}

	/** Creates an {@link EnvFileVar} backed by the default {@link DotenvPropertySource}. */
	public EnvFileVar() {
		super(NAME);
		// This uses the same source type as $DE{}, so files use the same format; only the variable
		// name differs.
		this.source = new DotenvPropertySource();
	}

	private EnvFileVar(Path path) {
		super(NAME);
		this.source = new DotenvPropertySource(path);
	}

	@Override
	protected boolean allowRecurse() {
		// No recursion is allowed for values read from the file.
		return false;
	}

	@Override
	public String resolve(VarResolverSession session, String key) {
		var r = source.get(key);
		// A missing key and a key present without a value both give null; there is no isStable
		// override.
		return r.isPresent() ? r.value().orElse(null) : null;
	}
}
