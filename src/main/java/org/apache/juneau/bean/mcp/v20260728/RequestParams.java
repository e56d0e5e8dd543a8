package org.apache.juneau.bean.mcp.v20260728;

/**
 * Base of request and notification params.
 *
 * @param <T> The params type itself.
 */
public abstract class RequestParams<T extends RequestParams<T>> {}
