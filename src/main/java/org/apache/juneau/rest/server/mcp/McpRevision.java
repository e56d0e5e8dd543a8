package org.apache.juneau.rest.server.mcp;

import org.apache.juneau.commons.inject.BeanStore;

/**
 * Version-specific MCP JSON-RPC run loop.
 *
 * <p>
 * Revision implementations encapsulate protocol-version behavior, so adding or removing a spec
 * revision is localized to a single implementation.
 */
public interface McpRevision {

	/**
	 * Returns the MCP {@code protocolVersion} string for this revision.
	 *
	 * @return The spec revision string.
	 */
	String protocolVersion();

	/**
	 * Runs one JSON-RPC exchange through this revision's dispatch loop.
	 *
	 * @param exchange The parsed JSON-RPC request.
	 * @param config Resolved endpoint configuration.
	 * @param ctx Request-scoped bean store supplied by the transport.
	 * @return The dispatch result.
	 */
	McpDispatchResult dispatch(McpExchange exchange, McpServerConfig config, BeanStore ctx);

	/**
	 * Resolves a {@link McpErrorKind} to this revision's numeric error code for a JSON-RPC error
	 * response envelope.
	 *
	 * @param kind The standard error kind.
	 * @return The numeric MCP error code for this revision.
	 */
	int errorCode(McpErrorKind kind);
}
