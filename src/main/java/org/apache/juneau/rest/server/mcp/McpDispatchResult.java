package org.apache.juneau.rest.server.mcp;

/**
 * The result of dispatching one JSON-RPC exchange, such as a {@link McpResponseResult}.
 */
public interface McpDispatchResult {}
