package org.apache.juneau.rest.server.mcp;

import static org.apache.juneau.commons.utils.Shorts.*;

import java.util.function.BiFunction;

import org.apache.juneau.commons.inject.BeanStore;

/**
 * A static {@code resources/read} contribution: a descriptor plus the callback that resolves a
 * concrete {@code uri} to contents.
 */
public interface McpResourceHandler {

	/**
	 * Returns the resource descriptor advertised in {@code resources/list}.
	 *
	 * @return The metadata for this resource.
	 */
	McpResourceSpec descriptor();

	/**
	 * Resolves the resource at {@code uri}.
	 *
	 * @param uri The resource URI requested by the client.
	 * @param ctx The request-scoped bean store.
	 * @return The resolved contents.
	 */
	McpResourceOutcome read(String uri, BeanStore ctx);

	/**
	 * Creates a handler from a descriptor and a read callback.
	 *
	 * @param descriptor The resource metadata. Must not be {@code null} and must carry a non-blank URI.
	 * @param read The read callback - must not be {@code null}.
	 * @return A new handler - never {@code null}.
	 */
	static McpResourceHandler of(McpResourceSpec descriptor, BiFunction<String, BeanStore, McpResourceOutcome> read) {
		// The descriptor is checked before getUri() is dereferenced. Validating here makes a bad
		// registration fail at creation rather than on the first read.
		reqnn("descriptor", descriptor);
		reqnb("descriptor.getUri()", descriptor.getUri());
		reqnn("read", read);
		// The same descriptor instance is returned on every call, so later changes to it are
		// visible in resources/list.
		return new McpResourceHandler() {
			@Override
			public McpResourceSpec descriptor() {
				return descriptor;
			}

			@Override
			public McpResourceOutcome read(String uri, BeanStore ctx) {
				return read.apply(uri, ctx);
			}
		};
	}
}
