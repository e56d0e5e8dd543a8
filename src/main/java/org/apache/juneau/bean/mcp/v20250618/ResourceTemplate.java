package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Resource template.
 */
@Marshalled
public class ResourceTemplate {

	/**
	 * Held as raw template text. Placeholders are not expanded or checked here, so the value need
	 * not be a valid URI on its own.
	 */
	private String uriTemplate;
	private String name;
	/**
	 * Every field may be null. No setter rejects null or empty strings.
	 */
	private String title;
	private String description;
	/**
	 * Unlike Resource, a template has no size field.
	 */
	private String mimeType;

	/**
	 * Returns uriTemplate.
	 *
	 * @return uriTemplate.
	 */
	public String getUriTemplate() { return uriTemplate; }

	/**
	 * Sets uriTemplate.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceTemplate setUriTemplate(String value) { uriTemplate = value; return this; }

	/**
	 * Returns name.
	 *
	 * @return name.
	 */
	public String getName() { return name; }

	/**
	 * Sets name.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceTemplate setName(String value) { name = value; return this; }

	/**
	 * Returns title.
	 *
	 * @return title.
	 */
	public String getTitle() { return title; }

	/**
	 * Sets title.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceTemplate setTitle(String value) { title = value; return this; }

	/**
	 * Returns description.
	 *
	 * @return description.
	 */
	public String getDescription() { return description; }

	/**
	 * Sets description.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceTemplate setDescription(String value) { description = value; return this; }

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
	public ResourceTemplate setMimeType(String value) { mimeType = value; return this; }
}
