package org.apache.juneau.commons.settings;

/**
 * A {@link PropertySource} over {@link System#getenv()}.
 */
public class SystemEnvPropertySource implements PropertySource {

	@Override /* PropertySource */
	public PropertyValue get(String key) {
		var v = System.getenv(key);
		return v == null ? PropertyValue.ABSENT : PropertyValue.of(v);
	}
}
