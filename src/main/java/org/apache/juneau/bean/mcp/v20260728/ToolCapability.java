package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Advertised tool features (2026-07-28).
 */
@Marshalled
public class ToolCapability {

	/** Whether the server emits {@code notifications/tools/list_changed}. */
	private Boolean listChanged;

	/**
	 * Returns whether the server emits {@code notifications/tools/list_changed}.
	 *
	 * @return Whether list-changed notifications are supported, or <jk>null</jk>.
	 */
	public Boolean getListChanged() { return listChanged; }

	/**
	 * Sets whether the server emits {@code notifications/tools/list_changed}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ToolCapability setListChanged(Boolean value) { listChanged = value; return this; }
}
