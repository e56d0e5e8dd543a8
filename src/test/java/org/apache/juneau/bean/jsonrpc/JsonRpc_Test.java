/*
 * Checks the JSON-RPC response envelope, and the round trip of an error's code, message and data
 * through McpException, including the refusal of a null error.
 */
package org.apache.juneau.bean.jsonrpc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonRpc_Test {

	@Test
	void envelope() {
		var ok = JsonRpcResponse.ok(7, "done");
		assertEquals("2.0", ok.getJsonrpc());
		assertEquals(7, ok.getId());
		assertEquals("done", ok.getResult());
		assertNull(ok.getError());

		// The three-argument errorResponse leaves the error data null, while the four-argument
		// form carries its last argument as the data.
		var err = JsonRpcResponse.errorResponse("a", -32601, "Method not found");
		assertNull(err.getResult());
		assertEquals(-32601, err.getError().getCode());
		assertEquals("Method not found", err.getError().getMessage());
		assertNull(err.getError().getData());
		assertEquals("x", JsonRpcResponse.errorResponse(1, -1, "m", "x").getError().getData());

		// A null id marks a notification but id 0 does not, so zero counts as a real id.
		assertTrue(JsonRpcResponse.notification(null));
		assertFalse(JsonRpcResponse.notification(0));
	}

	@Test
	void exceptionRoundTrip() {
		var e = new McpException(-32602, "Invalid params", "detail");
		var copy = McpException.fromJsonRpcError(e.toJsonRpcError());
		assertEquals(-32602, copy.getCode());
		assertEquals("Invalid params", copy.getMessage());
		assertEquals("detail", copy.getData());
	}

	@Test
	void fromNullErrorRefused() {
		var x = assertThrows(IllegalArgumentException.class, () -> McpException.fromJsonRpcError(null));
		assertTrue(x.getMessage().contains("error"));
	}
}
