package org.apache.juneau.commons.settings;

import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.juneau.commons.runtime.Args;

/**
 * A {@link PropertySource} over command-line {@link Args}, read from a supplier on each lookup.
 */
public class ArgsPropertySource implements PropertySource {

	private final Supplier<Args> supplier;

	/**
	 * Constructor.
	 *
	 * @param supplier The source of the args.
	 */
	public ArgsPropertySource(Supplier<Args> supplier) {
		this.supplier = supplier;
	}

	/**
	 * Returns the JVM's own command-line arguments: those after the main class or jar in system property
	 * <c>sun.java.command</c>.
	 *
	 * @return The args, empty when the property is absent.
	 */
	public static Args getDefaultArgs() {
		var cmd = System.getProperty("sun.java.command");
		if (cmd == null || cmd.isBlank())
			return new Args();
		var parts = cmd.trim().split("\\s+");
		return new Args(Arrays.copyOfRange(parts, 1, parts.length));
	}

	@Override /* PropertySource */
	public PropertyValue get(String key) {
		var args = supplier.get();
		return args.has(key) ? PropertyValue.of(args.get(key)) : PropertyValue.ABSENT;
	}
}
