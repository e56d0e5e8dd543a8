package org.apache.juneau.rest.server.mcp;

/**
 * Mutable descriptor advertised in resources/list, with chaining setters and no synchronization.
 * Nothing here validates the fields. McpResourceHandler.of is what requires a non-blank uri.
 */
public class McpResourceSpec {

	private String uri;
	private String name;
	private String title;
	private String description;
	private String mimeType;
	/**
	 * This is a Long so that an unknown size (null) stays distinct from a zero-byte resource.
	 */
	private Long size;

	/**
	 * Returns the resource URI.
	 *
	 * @return The resource URI, or <jk>null</jk> if not set.
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the resource URI.
	 *
	 * @param value The resource URI.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setUri(String value) {
		uri = value;
		return this;
	}

	/**
	 * Returns the resource name.
	 *
	 * @return The resource name, or <jk>null</jk> if not set.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the resource name.
	 *
	 * @param value The resource name.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setName(String value) {
		name = value;
		return this;
	}

	/**
	 * Returns the resource title.
	 *
	 * @return The resource title, or <jk>null</jk> if not set.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the resource title.
	 *
	 * @param value The resource title.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setTitle(String value) {
		title = value;
		return this;
	}

	/**
	 * Returns the resource description.
	 *
	 * @return The resource description, or <jk>null</jk> if not set.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the resource description.
	 *
	 * @param value The resource description.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setDescription(String value) {
		description = value;
		return this;
	}

	/**
	 * Returns the MIME type of the resource.
	 *
	 * @return The MIME type of the resource, or <jk>null</jk> if not set.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type of the resource.
	 *
	 * @param value The MIME type of the resource.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setMimeType(String value) {
		mimeType = value;
		return this;
	}

	/**
	 * Returns the size of the resource in bytes.
	 *
	 * @return The size of the resource in bytes, or <jk>null</jk> if not set.
	 */
	public Long getSize() {
		return size;
	}

	/**
	 * Sets the size of the resource in bytes.
	 *
	 * @param value The size of the resource in bytes.
	 * @return This object (for method chaining).
	 */
	public McpResourceSpec setSize(Long value) {
		size = value;
		return this;
	}
}
