package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Prompt capability configuration.
 */
@Marshalled
public class PromptCapability {

	/**
	 * Null leaves the flag unset, which differs from an explicit false. Unboxing it directly
	 * throws on null.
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
	public PromptCapability setListChanged(Boolean value) { listChanged = value; return this; }
}
