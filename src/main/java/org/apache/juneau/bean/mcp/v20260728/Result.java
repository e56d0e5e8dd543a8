package org.apache.juneau.bean.mcp.v20260728;

/**
 * Base of a result, carrying the result's {@code _meta}.
 *
 * @param <T> The result type itself, returned by the setter.
 */
public abstract class Result<T extends Result<T>> {

	private ResultMeta meta;

	/**
	 * Returns the result's {@code _meta}.
	 *
	 * @return The metadata, or <jk>null</jk>.
	 */
	public ResultMeta getMeta() { return meta; }

	/**
	 * Sets the result's {@code _meta}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	@SuppressWarnings("unchecked")
	public T setMeta(ResultMeta value) { meta = value; return (T)this; }
}
