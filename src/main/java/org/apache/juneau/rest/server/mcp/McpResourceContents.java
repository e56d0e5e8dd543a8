package org.apache.juneau.rest.server.mcp;

/**
 * One contents entry of a {@code resources/read} outcome, with chaining setters and no synchronization.
 * A text resource sets {@code text}; a binary one sets {@code blob} as base64 text.
 */
public class McpResourceContents {

	private String uri;
	private String mimeType;
	private String text;
	private String blob;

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
	public McpResourceContents setUri(String value) {
		uri = value;
		return this;
	}

	/**
	 * Returns the MIME type of the contents.
	 *
	 * @return The MIME type of the contents, or <jk>null</jk> if not set.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type of the contents.
	 *
	 * @param value The MIME type of the contents.
	 * @return This object (for method chaining).
	 */
	public McpResourceContents setMimeType(String value) {
		mimeType = value;
		return this;
	}

	/**
	 * Returns the text of the contents.
	 *
	 * @return The text of the contents, or <jk>null</jk> if not set.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text of the contents.
	 *
	 * @param value The text of the contents.
	 * @return This object (for method chaining).
	 */
	public McpResourceContents setText(String value) {
		text = value;
		return this;
	}

	/**
	 * Returns the binary contents as base64 text.
	 *
	 * @return The binary contents as base64 text, or <jk>null</jk> if not set.
	 */
	public String getBlob() {
		return blob;
	}

	/**
	 * Sets the binary contents as base64 text.
	 *
	 * @param value The binary contents as base64 text.
	 * @return This object (for method chaining).
	 */
	public McpResourceContents setBlob(String value) {
		blob = value;
		return this;
	}
}
