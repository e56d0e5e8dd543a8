package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Text resource contents.
 */
@Marshalled(typeName="resourceText")
public class TextResourceContents implements ResourceContents {

	/**
	 * All three fields may be null, and none is checked when set.
	 */
	private String uri;
	private String mimeType;
	/**
	 * The type name resourceText is the value of the type property that selects this class from
	 * the ResourceContents dictionary.
	 */
	private String text;

	/**
	 * Returns uri.
	 *
	 * @return uri.
	 */
	public String getUri() { return uri; }

	/**
	 * Sets uri.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public TextResourceContents setUri(String value) { uri = value; return this; }

	/**
	 * Returns mimeType.
	 *
	 * @return mimeType.
	 */
	public String getMimeType() { return mimeType; }

	/**
	 * Sets mimeType.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public TextResourceContents setMimeType(String value) { mimeType = value; return this; }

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
	public TextResourceContents setText(String value) { text = value; return this; }
}
