package org.apache.juneau.bean.jsonrpc;

import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Exception representing an MCP JSON-RPC error.
 *
 * <p>
 * Carries an {@link #getCode() integer code} and optional {@link #getData() data}.
 */
@Marshalled
@SuppressWarnings({
	"javadoc"
})
public class McpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;
	// Transient, so Java serialization of this exception drops data: a deserialized copy has null
	// data while code survives.
	private transient Object data;

	/**
	 * Constructor.
	 *
	 * @param code The error code.
	 * @param message The error message.
	 */
	public McpException(int code, String message) {
		// This constructor leaves data null.
		super(message);
		this.code = code;
	}

	/**
	 * Constructor.
	 *
	 * @param code The error code.
	 * @param message The error message.
	 * @param data Additional error data.
	 */
	public McpException(int code, String message, Object data) {
		super(message);
		this.code = code;
		this.data = data;
	}

	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public int getCode() { return code; }

	/**
	 * Sets the error code.
	 *
	 * @param value The error code.
	 * @return This object (for method chaining).
	 */
	public McpException setCode(int value) { this.code = value; return this; }

	/**
	 * Returns the error data.
	 *
	 * @return The error data.
	 */
	public Object getData() { return data; }

	/**
	 * Sets the error data.
	 *
	 * @param value The error data.
	 * @return This object (for method chaining).
	 */
	public McpException setData(Object value) { this.data = value; return this; }

	/**
	 * Converts this exception to a JsonRpcError.
	 *
	 * @return A JsonRpcError instance.
	 */
	public JsonRpcError toJsonRpcError() {
		// The message comes from the Throwable constructor and has no setter, so it is fixed once
		// built while code and data can change.
		return new JsonRpcError()
			.setCode(code)
			.setMessage(getMessage())
			.setData(data);
	}

	/**
	 * Creates an McpException from a JsonRpcError (inverse of {@link #toJsonRpcError()}).
	 *
	 * @param error The JSON-RPC error; must not be <jk>null</jk>.
	 * @return A new {@link McpException} instance; never <jk>null</jk>.
	 */
	public static McpException fromJsonRpcError(JsonRpcError error) {
		final JsonRpcError e = Shorts.reqnn("error", error);
		// Round trip with toJsonRpcError keeps code, message and data; no cause or stack trace
		// from the original is carried.
		return new McpException(
			e.getCode(),
			e.getMessage(),
			e.getData()
		);
	}
}
