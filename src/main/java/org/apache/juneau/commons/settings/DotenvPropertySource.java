package org.apache.juneau.commons.settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.juneau.commons.utils.ThrowableUtils;

/**
 * A {@link PropertySource} over a dotenv file, read once when the source is made.
 *
 * <p>
 * The file holds <c>KEY=VALUE</c> lines; blank lines and lines starting with <c>#</c> are skipped, a value in
 * matching single or double quotes loses its quotes, and a line without <c>=</c> names a key present without
 * a value. A missing file holds nothing.
 */
public class DotenvPropertySource implements PropertySource {

	private final Map<String,String> values = new HashMap<>();

	/** Reads <c>.env</c> in the working directory. */
	public DotenvPropertySource() {
		this(Path.of(".env"));
	}

	/**
	 * Reads the given file.
	 *
	 * @param path The dotenv file.
	 */
	public DotenvPropertySource(Path path) {
		if (! Files.exists(path))
			return;
		try {
			for (var line : Files.readAllLines(path)) {
				var s = line.trim();
				if (s.isEmpty() || s.startsWith("#"))
					continue;
				int i = s.indexOf('=');
				if (i < 0) {
					values.put(s, null);
					continue;
				}
				var v = s.substring(i + 1).trim();
				int n = v.length();
				if (n >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'') && v.charAt(n - 1) == v.charAt(0))
					v = v.substring(1, n - 1);
				values.put(s.substring(0, i).trim(), v);
			}
		} catch (IOException e) {
			throw ThrowableUtils.toRex(e);
		}
	}

	@Override /* PropertySource */
	public PropertyValue get(String key) {
		return values.containsKey(key) ? PropertyValue.of(values.get(key)) : PropertyValue.ABSENT;
	}
}
