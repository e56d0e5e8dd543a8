package org.apache.juneau.bean.mcp.v20250618;

/**
 * The sender of a message.
 */
public enum Role {

	/** The user. */
	user,

	/** The assistant. */
	assistant
}
