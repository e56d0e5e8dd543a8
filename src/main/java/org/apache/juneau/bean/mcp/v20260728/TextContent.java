package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Text content block (2026-07-28).
 */
@Marshalled(typeName="text")
public class TextContent implements Content {

	/**
	 * Marshalled under the type name text, which tells this block apart from other Content kinds;
	 * null until set.
	 */
	private String text;

	/**
	 * Returns the text.
	 *
	 * @return The text, or <jk>null</jk>.
	 */
	public String getText() { return text; }

	/**
	 * Sets the text.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public TextContent setText(String value) { text = value; return this; }
}
