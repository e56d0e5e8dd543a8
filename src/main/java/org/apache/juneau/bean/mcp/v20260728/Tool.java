package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.bean.jsonschema.JsonSchema;
import org.apache.juneau.marshall.Marshalled;

/**
 * A callable tool: name, description, and JSON Schema for its input/output (2026-07-28).
 */
@Marshalled
public class Tool {

	/**
	 * The setters do no validation: every field starts null, and the name is not checked for
	 * presence or format.
	 */
	private String name;
	private String description;
	/**
	 * The wildcard type accepts a schema of any concrete JsonSchema type for either input or
	 * output; the two schemas are independent, and either may be left null.
	 */
	private JsonSchema<?> inputSchema;
	private JsonSchema<?> outputSchema;

	/**
	 * Returns the tool name.
	 *
	 * @return The tool name, or <jk>null</jk>.
	 */
	public String getName() { return name; }

	/**
	 * Sets the tool name.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Tool setName(String value) { name = value; return this; }

	/**
	 * Returns the description.
	 *
	 * @return The description, or <jk>null</jk>.
	 */
	public String getDescription() { return description; }

	/**
	 * Sets the description.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Tool setDescription(String value) { description = value; return this; }

	/**
	 * Returns the input schema.
	 *
	 * @return The input schema, or <jk>null</jk>.
	 */
	public JsonSchema<?> getInputSchema() { return inputSchema; }

	/**
	 * Sets the input schema.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Tool setInputSchema(JsonSchema<?> value) { inputSchema = value; return this; }

	/**
	 * Returns the output schema.
	 *
	 * @return The output schema, or <jk>null</jk>.
	 */
	public JsonSchema<?> getOutputSchema() { return outputSchema; }

	/**
	 * Sets the output schema.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Tool setOutputSchema(JsonSchema<?> value) { outputSchema = value; return this; }
}
