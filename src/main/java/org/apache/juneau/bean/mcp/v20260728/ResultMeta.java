package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * The {@code _meta} of a result.
 */
@Marshalled
public class ResultMeta {

	private Implementation serverInfo;

	/**
	 * Returns the server implementation metadata.
	 *
	 * @return The server info, or <jk>null</jk>.
	 */
	public Implementation getServerInfo() { return serverInfo; }

	/**
	 * Sets the server implementation metadata.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ResultMeta setServerInfo(Implementation value) { serverInfo = value; return this; }
}
