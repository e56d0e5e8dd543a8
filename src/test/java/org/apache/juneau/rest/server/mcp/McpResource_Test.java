/*
 * Checks the MCP server pieces. A handler joins a resource spec with a read function that receives
 * the URI and a BeanStore. McpSchema wraps a JsonMap, and McpResponseResult wraps a JSON-RPC
 * response. It also checks that handler creation refuses a null spec, a blank URI and a null
 * function.
 */
package org.apache.juneau.rest.server.mcp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.apache.juneau.bean.jsonrpc.JsonRpcResponse;
import org.apache.juneau.commons.inject.BeanStore;
import org.apache.juneau.marshall.collections.JsonMap;
import org.junit.jupiter.api.Test;

class McpResource_Test {

	@Test
	void serverPieces() {
		var spec = new McpResourceSpec().setUri("file:///a.txt").setName("a").setMimeType("text/plain");
		// The read function takes a String bean from the context and falls back to "?" when none
		// is found.
		var h = McpResourceHandler.of(spec, (uri, ctx) -> new McpResourceOutcome().setContents(List.of(
			new McpResourceContents().setUri(uri).setMimeType("text/plain").setText(ctx.getBean(String.class).orElse("?")))));
		assertSame(spec, h.descriptor());
		// The BeanStore given to read is the context the function sees, so "hi" appears in the
		// text.
		var c = h.read("file:///a.txt", new BeanStore().addBean(String.class, "hi")).getContents().get(0);
		assertEquals("file:///a.txt hi", c.getUri() + " " + c.getText());

		// A null schema gives an empty map.
		assertTrue(McpSchema.of(null).toJsonMap().isEmpty());
		var m = new JsonMap();
		m.put("type", "object");
		// A given map is returned as the same instance, not a copy.
		assertSame(m, McpSchema.of(m).toJsonMap());

		var r = new McpResponseResult(JsonRpcResponse.ok(7, "done"));
		assertEquals(7, r.response().getId());
		assertEquals("done", r.response().getResult());
	}

	@Test
	void refusals() {
		// A spec with a usable URI, so the last refusal comes from the null function alone.
		McpResourceSpec ok = new McpResourceSpec().setUri("u");
		assertThrows(IllegalArgumentException.class, () -> McpResourceHandler.of(null, (u, c) -> null));
		// A blank URI is refused like a null spec.
		assertThrows(IllegalArgumentException.class, () -> McpResourceHandler.of(new McpResourceSpec().setUri(" "), (u, c) -> null));
		assertThrows(IllegalArgumentException.class, () -> McpResourceHandler.of(ok, null));
	}
}
