package org.apache.juneau.rest.server.mcp;

import org.apache.juneau.bean.jsonrpc.JsonRpcResponse;

/**
 * Result returned when the revision produces a JSON-RPC response entity for the client.
 *
 * @param response The response entity.
 * @see McpDispatchResult
 */
public record McpResponseResult(JsonRpcResponse response) implements McpDispatchResult {}
