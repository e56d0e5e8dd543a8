package org.apache.juneau.bean.jsonrpc;

import org.apache.juneau.marshall.Marshalled;

/**
 * Request object for JSON-RPC 2.0 protocol.
 *
 * <p>
 * Represents a JSON-RPC 2.0 request message with jsonrpc, id, method, and params fields.
 */
@Marshalled
@SuppressWarnings("javadoc")
public class JsonRpcRequest {

	/**
	 * Null until set; nothing here defaults it to "2.0".
	 */
	private String jsonrpc;
	/**
	 * Holds whatever id the client sent, such as a string or number; null marks a notification, as
	 * JsonRpcResponse.notification checks.
	 */
	private Object id;
	private String method;
	private Object params;

	public String getJsonrpc() { return jsonrpc; }
	public JsonRpcRequest setJsonrpc(String value) { this.jsonrpc = value; return this; }

	public Object getId() { return id; }
	public JsonRpcRequest setId(Object value) { this.id = value; return this; }

	public String getMethod() { return method; }
	public JsonRpcRequest setMethod(String value) { this.method = value; return this; }

	public Object getParams() { return params; }
	public JsonRpcRequest setParams(Object value) { this.params = value; return this; }
}
