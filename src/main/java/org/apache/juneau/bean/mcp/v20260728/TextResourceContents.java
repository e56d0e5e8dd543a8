package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Textual resource contents (2026-07-28).
 */
@Marshalled(typeName="resourceText")
public class TextResourceContents implements ResourceContents {

	/**
	 * Marshalled under the type name resourceText. The setters do no checking, so uri and mimeType
	 * stay null until set and accept any string.
	 */
	private String uri;
	private String mimeType;
	/**
	 * The resource body held as a plain string, not encoded bytes.
	 */
	private String text;

	/**
	 * Returns the URI of this resource.
	 *
	 * @return The URI, or <jk>null</jk>.
	 */
	public String getUri() { return uri; }

	/**
	 * Sets the URI of this resource.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public TextResourceContents setUri(String value) { uri = value; return this; }

	/**
	 * Returns the MIME type.
	 *
	 * @return The MIME type, or <jk>null</jk>.
	 */
	public String getMimeType() { return mimeType; }

	/**
	 * Sets the MIME type.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public TextResourceContents setMimeType(String value) { mimeType = value; return this; }

	/**
	 * Returns the textual body.
	 *
	 * @return The text, or <jk>null</jk>.
	 */
	public String getText() { return text; }

	/**
	 * Sets the textual body.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public TextResourceContents setText(String value) { text = value; return this; }
}
