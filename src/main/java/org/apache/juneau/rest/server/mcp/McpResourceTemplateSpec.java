package org.apache.juneau.rest.server.mcp;

/**
 * Mutable descriptor keyed by a URI template instead of a concrete URI, with no size field. Every
 * field may remain null, and nothing here checks the template syntax.
 */
public class McpResourceTemplateSpec {

	/**
	 * The value is stored as given and is not parsed or validated.
	 */
	private String uriTemplate;
	private String name;
	private String title;
	private String description;
	private String mimeType;

	/**
	 * Returns the URI template of the resource.
	 *
	 * @return The URI template, or <jk>null</jk> if not set.
	 */
	public String getUriTemplate() {
		return uriTemplate;
	}

	/**
	 * Sets the URI template of the resource.
	 *
	 * @param value The URI template.
	 * @return This object (for method chaining).
	 */
	public McpResourceTemplateSpec setUriTemplate(String value) {
		uriTemplate = value;
		return this;
	}

	/**
	 * Returns the name of the resource.
	 *
	 * @return The name, or <jk>null</jk> if not set.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the resource.
	 *
	 * @param value The name.
	 * @return This object (for method chaining).
	 */
	public McpResourceTemplateSpec setName(String value) {
		name = value;
		return this;
	}

	/**
	 * Returns the title of the resource.
	 *
	 * @return The title, or <jk>null</jk> if not set.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of the resource.
	 *
	 * @param value The title.
	 * @return This object (for method chaining).
	 */
	public McpResourceTemplateSpec setTitle(String value) {
		title = value;
		return this;
	}

	/**
	 * Returns the description of the resource.
	 *
	 * @return The description, or <jk>null</jk> if not set.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the resource.
	 *
	 * @param value The description.
	 * @return This object (for method chaining).
	 */
	public McpResourceTemplateSpec setDescription(String value) {
		description = value;
		return this;
	}

	/**
	 * Returns the MIME type of the resource.
	 *
	 * @return The MIME type, or <jk>null</jk> if not set.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type of the resource.
	 *
	 * @param value The MIME type.
	 * @return This object (for method chaining).
	 */
	public McpResourceTemplateSpec setMimeType(String value) {
		mimeType = value;
		return this;
	}
}
