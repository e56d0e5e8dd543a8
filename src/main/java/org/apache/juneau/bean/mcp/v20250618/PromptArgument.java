package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Prompt argument.
 */
@Marshalled
public class PromptArgument {

	private String name;
	private String description;
	/**
	 * Boxed Boolean, so null means the flag was never set and stays distinct from an explicit
	 * false. Check for null before unboxing.
	 */
	private Boolean required;

	/**
	 * Returns name.
	 *
	 * @return name.
	 */
	public String getName() { return name; }

	/**
	 * Sets name.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public PromptArgument setName(String value) { name = value; return this; }

	/**
	 * Returns description.
	 *
	 * @return description.
	 */
	public String getDescription() { return description; }

	/**
	 * Sets description.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public PromptArgument setDescription(String value) { description = value; return this; }

	/**
	 * Returns required.
	 *
	 * @return required.
	 */
	public Boolean getRequired() { return required; }

	/**
	 * Sets required.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public PromptArgument setRequired(Boolean value) { required = value; return this; }
}
