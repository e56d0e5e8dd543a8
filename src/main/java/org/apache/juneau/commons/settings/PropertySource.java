package org.apache.juneau.commons.settings;

/**
 * A source of named property values.
 */
public interface PropertySource {

	/**
	 * Looks up a property.
	 *
	 * @param key The property name.
	 * @return The result: absent, present without a value, or present with one.
	 */
	PropertyValue get(String key);
}
