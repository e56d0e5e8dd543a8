package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Text content.
 */
@Marshalled(typeName="text")
public class TextContent implements Content {

	/**
	 * Serialized under the type name text, which identifies this Content subtype.
	 */
	private String text;

	/**
	 * Returns text.
	 *
	 * @return text.
	 */
	public String getText() { return text; }

	/**
	 * Sets text.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public TextContent setText(String value) { text = value; return this; }
}
