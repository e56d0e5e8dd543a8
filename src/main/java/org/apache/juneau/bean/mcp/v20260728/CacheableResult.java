package org.apache.juneau.bean.mcp.v20260728;

/**
 * Base of a result that a client may cache.
 *
 * @param <T> The result type itself.
 */
public abstract class CacheableResult<T extends CacheableResult<T>> extends Result<T> {}
