package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * ref/resource reference type.
 */
@Marshalled(typeName="ref/resource")
public class ResourceTemplateReference implements CompletionReference {

	/**
	 * Written under the type name ref/resource. Changing that name changes how this reference
	 * subtype is identified.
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
	 * @return This object.
	 */
	public ResourceTemplateReference setUri(String value) { uri = value; return this; }
}
