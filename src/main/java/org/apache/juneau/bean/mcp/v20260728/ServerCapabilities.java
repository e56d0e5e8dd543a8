package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Server capabilities (2026-07-28).
 */
@Marshalled
public class ServerCapabilities {

	private ToolCapability tools;

	/**
	 * Returns the tools capability.
	 *
	 * @return The tools capability, or <jk>null</jk>.
	 */
	public ToolCapability getTools() { return tools; }

	/**
	 * Sets the tools capability.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ServerCapabilities setTools(ToolCapability value) { tools = value; return this; }
}
