package org.apache.juneau.commons.settings;

import java.util.Optional;

/**
 * The result of a {@link PropertySource} lookup: absent, present without a value, or present with one.
 */
public final class PropertyValue {

	/** The result for a property that is not there. */
	public static final PropertyValue ABSENT = new PropertyValue(false, null);

	private final boolean present;
	private final String value;

	private PropertyValue(boolean present, String value) {
		this.present = present;
		this.value = value;
	}

	/**
	 * Returns the result for a property that is there.
	 *
	 * @param value The value, or <jk>null</jk> for a property present without a value.
	 * @return A present result.
	 */
	public static PropertyValue of(String value) {
		return new PropertyValue(true, value);
	}

	/**
	 * Returns <jk>true</jk> if the property is there, with or without a value.
	 *
	 * @return <jk>true</jk> if the property is there.
	 */
	public boolean isPresent() { return present; }

	/**
	 * Returns the value.
	 *
	 * @return The value, or empty when the property is absent or has no value.
	 */
	public Optional<String> value() { return Optional.ofNullable(value); }
}
