package org.apache.juneau.commons.svl.vars;

import java.nio.file.Path;

import org.apache.juneau.commons.settings.DotenvPropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$DE{key}</js> against dotenv files via {@link DotenvPropertySource}.
 *
 * <p>
 * The built-in <c>$DE{}</c> uses a default {@link DotenvPropertySource}; {@link #create(Path)} reads
 * the given file.
 */
public class DotenvVar extends DefaultingVar {

	/** Variable name. */
	public static final String NAME = "DE";

	private final DotenvPropertySource source;

	/**
	 * Creates a {@link DotenvVar} bound to the given {@link Path}.
	 *
	 * @param path The dotenv file to read.
	 * @return A new {@link DotenvVar} for the supplied path.
	 */
	public static DotenvVar create(Path path) {
		return new DotenvVar(path);
	}

	/** Creates a {@link DotenvVar} backed by the default {@link DotenvPropertySource}. */
	public DotenvVar() {
		super(NAME);
		// No isStable override, so stability is whatever DefaultingVar decides.
		this.source = new DotenvPropertySource();
	}

	private DotenvVar(Path path) {
		super(NAME);
		this.source = new DotenvPropertySource(path);
	}

	@Override
	protected boolean allowRecurse() {
		// No recursion is allowed for values read from the dotenv file.
		return false;
	}

	@Override
	public String resolve(VarResolverSession session, String key) {
		var r = source.get(key);
		// A missing key and a key present without a value both give null.
		return r.isPresent() ? r.value().orElse(null) : null;
	}
}
