package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Read resource request.
 */
@Marshalled
public class ReadResourceRequest {

	/**
	 * Kept as a plain String. No URI syntax is checked when it is set.
	 */
	private String uri;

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
	 * @return This object
	 */
	public ReadResourceRequest setUri(String value) { uri = value; return this; }
}
