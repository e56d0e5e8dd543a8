package org.apache.juneau.bean.jsonrpc;

import org.apache.juneau.marshall.Marshalled;

/**
 * Response object for JSON-RPC 2.0 protocol.
 *
 * <p>
 * Represents a JSON-RPC 2.0 response message with jsonrpc, id, and either result or error.
 */
@Marshalled
@SuppressWarnings("javadoc")
public class JsonRpcResponse {

	private String jsonrpc;
	private Object id;
	private Object result;
	private JsonRpcError error;

	public String getJsonrpc() { return jsonrpc; }
	public JsonRpcResponse setJsonrpc(String value) { this.jsonrpc = value; return this; }

	public Object getId() { return id; }
	public JsonRpcResponse setId(Object value) { this.id = value; return this; }

	public Object getResult() { return result; }
	public JsonRpcResponse setResult(Object value) { this.result = value; return this; }

	public JsonRpcError getError() { return error; }
	public JsonRpcResponse setError(JsonRpcError value) { this.error = value; return this; }

	/**
	 * Returns whether the given request id denotes a notification (no id).
	 *
	 * @param id The request id. Maybe <jk>null</jk> for notifications.
	 * @return <jk>true</jk> if this is a notification, <jk>false</jk> otherwise.
	 */
	public static boolean notification(Object id) {
		// Only null counts as a notification, so an id of 0 or an empty string is still answered.
		return id == null;
	}

	/**
	 * Creates a response with result.
	 *
	 * @param id The request id.
	 * @param result The result object.
	 * @return A JSON-RPC response with result.
	 */
	public static JsonRpcResponse ok(Object id, Object result) {
		// The jsonrpc field is fixed at "2.0", and error stays null, so exactly one of result and
		// error is set.
		return new JsonRpcResponse()
			.setJsonrpc("2.0")
			.setId(id)
			.setResult(result);
	}

	/**
	 * Creates an error response.
	 *
	 * @param id The request id.
	 * @param code The error code.
	 * @param message The error message.
	 * @return A JSON-RPC response with error.
	 */
	public static JsonRpcResponse errorResponse(Object id, int code, String message) {
		// Passes null data so both overloads build the same shape.
		return errorResponse(id, code, message, null);
	}

	/**
	 * Creates an error response with data.
	 *
	 * @param id The request id.
	 * @param code The error code.
	 * @param message The error message.
	 * @param data Additional error data.
	 * @return A JSON-RPC response with error.
	 */
	public static JsonRpcResponse errorResponse(Object id, int code, String message, Object data) {
		// Leaves result null; the factories keep result and error exclusive, but the setters alone
		// do not enforce it.
		return new JsonRpcResponse()
			.setJsonrpc("2.0")
			.setId(id)
			.setError(new JsonRpcError().setCode(code).setMessage(message).setData(data));
	}
}
