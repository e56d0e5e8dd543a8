package org.apache.juneau.commons.svl.vars;

import java.util.function.Supplier;

import org.apache.juneau.commons.runtime.Args;
import org.apache.juneau.commons.settings.ArgsPropertySource;
import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves <js>$A{key}</js> against {@link Args} via an {@link ArgsPropertySource}.
 *
 * <p>
 * The built-in <c>$A{}</c> reads the default args ({@link ArgsPropertySource#getDefaultArgs()})
 * and is stable. Instances made by {@link #create(Supplier)} read from a caller-supplied
 * {@link Args} supplier and are not stable.
 */
public class ArgsVar extends DefaultingVar {

	/** Variable name. */
	public static final String NAME = "A";

	private final org.apache.juneau.commons.settings.ArgsPropertySource source;
	private final boolean stable;

	/**
	 * Creates an {@link ArgsVar} bound to a caller-supplied {@link Args} supplier.
	 *
	 * @param supplier Source of {@link Args} to read from.
	 * @return A new {@link ArgsVar} resolving against the supplied args.
	 */
	public static ArgsVar create(Supplier<Args> supplier) {
		return new ArgsVar(supplier);
	}

	/**
	 * Default <c>$A{}</c>. Reads the default {@link Args} through
	 * {@link ArgsPropertySource#getDefaultArgs()}.
	 */
	public ArgsVar() {
		super(NAME);
		this.source = new org.apache.juneau.commons.settings.ArgsPropertySource(
			org.apache.juneau.commons.settings.ArgsPropertySource::getDefaultArgs);
		// Only this constructor is stable, because it always reads the default args.
		this.stable = true;
	}

	private ArgsVar(Supplier<Args> supplier) {
		super(NAME);
		this.source = new org.apache.juneau.commons.settings.ArgsPropertySource(supplier);
		// A caller's supplier may return different args on each call, so these instances report
		// not stable.
		this.stable = false;
	}

	@Override
	protected boolean allowRecurse() {
		// No recursion is allowed for values read from args.
		return false;
	}

	@Override
	public String resolve(VarResolverSession session, String key) {
		var r = source.get(key);
		// A missing key and a key present without a value both give null.
		return r.isPresent() ? r.value().orElse(null) : null;
	}

	@Override
	protected boolean isStable() {
		return stable;
	}
}
