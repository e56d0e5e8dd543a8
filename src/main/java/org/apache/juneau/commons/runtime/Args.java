package org.apache.juneau.commons.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-line arguments parsed into named values.
 *
 * <p>
 * <c>--name value</c> and <c>--name=value</c> give a value; <c>--name</c> followed by another <c>--</c> argument
 * or by nothing is a flag, present without a value. Other arguments are skipped.
 */
public class Args {

	private final Map<String,String> values = new HashMap<>();

	/**
	 * Parses the arguments.
	 *
	 * @param args The command-line arguments.
	 */
	public Args(String...args) {
		for (int i = 0; i < args.length; i++) {
			if (! args[i].startsWith("--"))
				continue;
			var name = args[i].substring(2);
			int eq = name.indexOf('=');
			if (eq >= 0)
				values.put(name.substring(0, eq), name.substring(eq + 1));
			else if (i + 1 < args.length && ! args[i + 1].startsWith("--"))
				values.put(name, args[++i]);
			else
				values.put(name, null);
		}
	}

	/**
	 * Returns <jk>true</jk> if the argument was given, with or without a value.
	 *
	 * @param name The argument name, without the leading <c>--</c>.
	 * @return <jk>true</jk> if the argument was given.
	 */
	public boolean has(String name) { return values.containsKey(name); }

	/**
	 * Returns the value of an argument.
	 *
	 * @param name The argument name, without the leading <c>--</c>.
	 * @return The value, or <jk>null</jk> for a flag or a missing argument.
	 */
	public String get(String name) { return values.get(name); }
}
