package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Resource.
 */
@Marshalled
public class Resource {

	/**
	 * Stored as given. Neither the URI nor mimeType is parsed or validated by this class.
	 */
	private String uri;
	private String name;
	/**
	 * Title and name are independent fields. Setting one never fills the other.
	 */
	private String title;
	private String description;
	private String mimeType;
	/**
	 * Boxed Long, so a missing size stays null instead of reading as zero. Nothing here rejects
	 * negative values.
	 */
	private Long size;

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
	public Resource setUri(String value) { uri = value; return this; }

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
	public Resource setName(String value) { name = value; return this; }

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
	public Resource setTitle(String value) { title = value; return this; }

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
	public Resource setDescription(String value) { description = value; return this; }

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
	public Resource setMimeType(String value) { mimeType = value; return this; }

	/**
	 * Returns size.
	 *
	 * @return size.
	 */
	public Long getSize() { return size; }

	/**
	 * Sets size.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public Resource setSize(Long value) { size = value; return this; }
}
