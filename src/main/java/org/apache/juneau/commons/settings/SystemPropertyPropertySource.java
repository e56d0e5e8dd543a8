package org.apache.juneau.commons.settings;

/**
 * A {@link PropertySource} over {@link System#getProperties()}.
 */
public class SystemPropertyPropertySource implements PropertySource {

	@Override /* PropertySource */
	public PropertyValue get(String key) {
		var v = System.getProperty(key);
		return v == null ? PropertyValue.ABSENT : PropertyValue.of(v);
	}
}
