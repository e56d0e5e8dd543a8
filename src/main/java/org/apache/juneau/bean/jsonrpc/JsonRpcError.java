package org.apache.juneau.bean.jsonrpc;

import org.apache.juneau.marshall.Marshalled;

/**
 * Error object for JSON-RPC 2.0 protocol.
 *
 * <p>
 * Represents error information in a JSON-RPC 2.0 response.
 */
@Marshalled
@SuppressWarnings("javadoc")
public class JsonRpcError {

	/**
	 * A primitive, so an error whose code was never set reports 0 rather than being absent.
	 */
	private int code;
	private String message;
	private Object data;

	public int getCode() { return code; }
	public JsonRpcError setCode(int value) { this.code = value; return this; }

	public String getMessage() { return message; }
	public JsonRpcError setMessage(String value) { this.message = value; return this; }

	/**
	 * Optional detail; stays null unless set.
	 */
	public Object getData() { return data; }
	public JsonRpcError setData(Object value) { this.data = value; return this; }
}
