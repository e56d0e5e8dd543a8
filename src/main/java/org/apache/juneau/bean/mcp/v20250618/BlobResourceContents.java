package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Binary resource contents.
 */
@Marshalled(typeName="resourceBlob")
public class BlobResourceContents implements ResourceContents {

	private String uri;
	private String mimeType;
	/**
	 * The binary body as base64 text, stored as given.
	 */
	private String blob;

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
	public BlobResourceContents setUri(String value) { uri = value; return this; }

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
	public BlobResourceContents setMimeType(String value) { mimeType = value; return this; }

	/**
	 * Returns blob.
	 *
	 * @return blob, as base64 text.
	 */
	public String getBlob() { return blob; }

	/**
	 * Sets blob.
	 *
	 * @param value New value, as base64 text.
	 * @return This object.
	 */
	public BlobResourceContents setBlob(String value) { blob = value; return this; }
}
