package org.apache.juneau.commons.svl.vars;

import java.util.function.Supplier;

import org.apache.juneau.commons.runtime.ManifestFile;
import org.apache.juneau.commons.settings.ManifestFilePropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$MF{key}</js> against <c>META-INF/MANIFEST.MF</c> attributes via {@link ManifestFilePropertySource}.
 *
 * <p>
 * The default instance uses {@link ManifestFilePropertySource#createDefault()}; {@link #create(Supplier)}
 * allows a custom {@link ManifestFile} supplier. A missing key yields an empty string.
 */
public class ManifestFileVar extends DefaultingVar {

	/** Variable name. */
	public static final String NAME = "MF";

	private final org.apache.juneau.commons.settings.ManifestFilePropertySource source;

	/**
	 * Creates a {@link ManifestFileVar} bound to the given supplier.
	 *
	 * @param supplier The {@link ManifestFile} supplier.
	 * @return A new {@link ManifestFileVar}.
	 */
	public static ManifestFileVar create(Supplier<org.apache.juneau.commons.runtime.ManifestFile> supplier) {
		return new ManifestFileVar(supplier);
	}

	/** Creates a {@link ManifestFileVar} using the default {@link ManifestFilePropertySource}. */
	public ManifestFileVar() {
		super(NAME);
		// The default instance reads through createDefault() and not through a supplier.
		this.source = org.apache.juneau.commons.settings.ManifestFilePropertySource.createDefault();
	}

	private ManifestFileVar(Supplier<org.apache.juneau.commons.runtime.ManifestFile> supplier) {
		super(NAME);
		this.source = new org.apache.juneau.commons.settings.ManifestFilePropertySource(supplier);
	}

	@Override
	protected boolean allowRecurse() {
		// No recursion is allowed for manifest attribute values.
		return false;
	}

	@Override
	public String resolve(VarResolverSession session, String key) {
		var v = source.get(key);
		// Unlike the other vars, a missing key gives an empty string, but a key that is present
		// without a value still gives null.
		return v.isPresent() ? v.value().orElse(null) : "";
	}

	@Override
	protected boolean isStable() { return true; }
}
