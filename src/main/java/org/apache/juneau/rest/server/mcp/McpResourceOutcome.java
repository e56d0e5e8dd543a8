package org.apache.juneau.rest.server.mcp;

import java.util.List;

/**
 * The outcome of a {@code resources/read} callback: one or more contents for the requested URI.
 *
 * <p>
 * A {@link McpResourceHandler} returns this from its {@code read} method. Use
 * {@link #setContents(List) setContents} to attach a list of {@link McpResourceContents}
 * entries.
 *
 * <p>
 * {@link #getContents() getContents} returns the contents list, or {@code null} when not set.
 *
 * <p>
 * <b>Threading:</b> instances are unsynchronized; populate on one thread, then publish.
 *
 * @see McpResourceHandler
 */
public class McpResourceOutcome {

	/**
	 * This stays null until set, so consumers must handle a missing list.
	 */
	private List<McpResourceContents> contents;

	/**
	 * Returns the resource contents.
	 *
	 * @return The resource contents, or <jk>null</jk> if not set.
	 */
	public List<McpResourceContents> getContents() {
		return contents;
	}

	/**
	 * Sets the resource contents.
	 *
	 * @param value The resource contents.
	 * @return This object (for method chaining).
	 */
	public McpResourceOutcome setContents(List<McpResourceContents> value) {
		// The list is stored by reference, and later changes by the caller show through.
		contents = value;
		return this;
	}
}
