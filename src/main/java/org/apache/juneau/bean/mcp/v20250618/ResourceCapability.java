package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Resource capability configuration.
 */
@Marshalled
public class ResourceCapability {

	/**
	 * Both flags are boxed, so null, false and true are each a distinct state, and an unset flag
	 * stays null.
	 */
	private Boolean listChanged;
	private Boolean subscribe;

	/**
	 * Returns listChanged.
	 *
	 * @return listChanged.
	 */
	public Boolean getListChanged() { return listChanged; }

	/**
	 * Sets listChanged.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceCapability setListChanged(Boolean value) { listChanged = value; return this; }

	/**
	 * Returns subscribe.
	 *
	 * @return subscribe.
	 */
	public Boolean getSubscribe() { return subscribe; }

	/**
	 * Sets subscribe.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ResourceCapability setSubscribe(Boolean value) { subscribe = value; return this; }
}
