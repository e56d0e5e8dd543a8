package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Client roots capability.
 */
@Marshalled
public class RootsCapability {

	/**
	 * Boxed, so null means unset, distinct from an explicit false. Check for null before unboxing.
	 */
	private Boolean listChanged;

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
	public RootsCapability setListChanged(Boolean value) { listChanged = value; return this; }
}
