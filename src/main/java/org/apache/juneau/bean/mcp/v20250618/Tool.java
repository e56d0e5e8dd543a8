package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.bean.jsonschema.JsonSchema;
import org.apache.juneau.marshall.Marshalled;

/**
 * Tool.
 */
@Marshalled
public class Tool {

	/**
	 * Name and description are stored as given. No setter checks for null, empty or duplicate tool
	 * names.
	 */
	private String name;
	private String description;
	private JsonSchema inputSchema;
	/**
	 * Independent of inputSchema. Either may be null, and setting one never touches the other.
	 */
	private JsonSchema outputSchema;

	/**
	 * Returns tool name.
	 *
	 * @return The tool name.
	 */
	public String getName() { return name; }

	/**
	 * Sets tool name.
	 *
	 * @param value The new tool name.
	 * @return This object.
	 */
	public Tool setName(String value) { name = value; return this; }

	/**
	 * Returns tool description.
	 *
	 * @return The tool description.
	 */
	public String getDescription() { return description; }

	/**
	 * Sets tool description.
	 *
	 * @param value The new tool description.
	 * @return This object.
	 */
	public Tool setDescription(String value) { description = value; return this; }

	/**
	 * Returns the input JSON schema for the tool.
	 *
	 * @return The input JSON schema.
	 */
	public JsonSchema getInputSchema() { return inputSchema; }

	/**
	 * Sets the input JSON schema for the tool.
	 *
	 * @param value The new input JSON schema.
	 * @return This object.
	 */
	public Tool setInputSchema(JsonSchema value) { inputSchema = value; return this; }

	/**
	 * Returns the output JSON schema for the tool.
	 *
	 * @return The output JSON schema.
	 */
	public JsonSchema getOutputSchema() { return outputSchema; }

	/**
	 * Sets the output JSON schema for the tool.
	 *
	 * @param value The new output JSON schema.
	 * @return This object.
	 */
	public Tool setOutputSchema(JsonSchema value) { outputSchema = value; return this; }
}
