package org.apache.juneau.commons.settings;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide settings: an override set here, then a system property, then an environment variable.
 */
public class Settings {

	private static final Settings INSTANCE = new Settings();

	private final Map<String,String> overrides = new ConcurrentHashMap<>();

	private Settings() {}

	/**
	 * Returns the process-wide instance.
	 *
	 * @return The instance.
	 */
	public static Settings get() { return INSTANCE; }

	/**
	 * Returns a setting: its override, else the system property, else the environment variable.
	 *
	 * @param key The setting name.
	 * @return The value, or empty.
	 */
	public Optional<String> get(String key) {
		if (isOverridden(key))
			return getOverride(key);
		var v = System.getProperty(key);
		return Optional.ofNullable(v != null ? v : System.getenv(key));
	}

	/**
	 * Returns <jk>true</jk> if the setting has an override.
	 *
	 * @param key The setting name.
	 * @return <jk>true</jk> if the setting has an override.
	 */
	public boolean isOverridden(String key) { return overrides.containsKey(key); }

	/**
	 * Returns the override of a setting.
	 *
	 * @param key The setting name.
	 * @return The override, or empty.
	 */
	public Optional<String> getOverride(String key) { return Optional.ofNullable(overrides.get(key)); }

	/**
	 * Sets the override of a setting, which wins over system properties, the environment and scoped sources.
	 *
	 * @param key The setting name.
	 * @param value The value; <jk>null</jk> removes the override.
	 * @return This object.
	 */
	public Settings setOverride(String key, String value) {
		if (value == null)
			overrides.remove(key);
		else
			overrides.put(key, value);
		return this;
	}
}
