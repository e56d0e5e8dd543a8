package org.apache.juneau.rest.server.mcp;

import org.apache.juneau.marshall.collections.JsonMap;

/**
 * A JSON Schema object serialized into an MCP wire descriptor.
 *
 * <p>
 * The schema is held directly as JSON - e.g. {@code "type":"object"} carrying
 * {@code "properties"} and {@code "required"} - so this type wraps a {@link JsonMap} rather than a
 * builder.
 */
public final class McpSchema {

	private final JsonMap raw;

	/**
	 * The private constructor forces creation through of, which guarantees raw is non-null.
	 */
	private McpSchema(JsonMap raw) {
		this.raw = raw;
	}

	/**
	 * Wraps a JSON Schema document as a descriptor schema.
	 *
	 * @param raw The schema document, or {@code null} for an empty schema.
	 * @return The schema - never {@code null}.
	 */
	public static McpSchema of(JsonMap raw) {
		// null becomes an empty map so that toJsonMap never returns null. A non-null map is
		// wrapped without a copy, so caller changes show through.
		return new McpSchema(raw == null ? new JsonMap() : raw);
	}

	/**
	 * Returns the raw JSON Schema document.
	 *
	 * @return The schema document - never {@code null}.
	 */
	public JsonMap toJsonMap() {
		return raw;
	}
}
