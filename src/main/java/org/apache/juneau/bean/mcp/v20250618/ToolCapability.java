package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Tool capability configuration.
 */
@Marshalled
public class ToolCapability {

	/**
	 * Boxed, so null means unset and is kept apart from an explicit false. Callers must check for
	 * null before unboxing.
	 */
	private Boolean listChanged;

	/**
	 * Gets the <dt>listChanged</dt> property.
	 *
	 * @return The <dt>listChanged</dt> property.
	 * @see #setListChanged(Boolean)
	 */
	public Boolean getListChanged() { return listChanged; }

	/**
	 * Sets the <dt>listChanged</dt> property.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ToolCapability setListChanged(Boolean value) { listChanged = value; return this; }
}
