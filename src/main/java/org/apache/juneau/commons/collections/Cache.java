package org.apache.juneau.commons.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A thread-safe cache that computes missing values through a supplier and keeps at most a given
 * number of entries, dropping the least recently used one first.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public final class Cache<K,V> {

	private final Function<K,V> supplier;
	private final Map<K,V> map;

	private Cache(Builder<K,V> b) {
		this.supplier = b.supplier;
		var max = b.maxSize;
		this.map = new LinkedHashMap<>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;
			@Override
			protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
				return size() > max;
			}
		};
	}

	/**
	 * Creates a builder.
	 *
	 * @param <K> The key type.
	 * @param <V> The value type.
	 * @param keyType The key type.
	 * @param valueType The value type.
	 * @return A new builder.
	 */
	public static <K,V> Builder<K,V> of(Class<K> keyType, Class<V> valueType) {
		return new Builder<>();
	}

	/**
	 * Returns the value of a key, computing and keeping it when absent.
	 *
	 * <p>
	 * An exception of the supplier reaches the caller, and nothing is kept.
	 *
	 * @param key The key.
	 * @return The value.
	 */
	public synchronized V get(K key) {
		return map.computeIfAbsent(key, supplier);
	}

	/**
	 * Builder for {@link Cache}.
	 *
	 * @param <K> The key type.
	 * @param <V> The value type.
	 */
	public static final class Builder<K,V> {
		private int maxSize = 1000;
		private Function<K,V> supplier;

		/**
		 * Sets the largest number of entries kept.
		 *
		 * @param value The size.
		 * @return This object.
		 */
		public Builder<K,V> maxSize(int value) { maxSize = value; return this; }

		/**
		 * Sets the function that computes a missing value.
		 *
		 * @param value The supplier.
		 * @return This object.
		 */
		public Builder<K,V> supplier(Function<K,V> value) { supplier = value; return this; }

		/**
		 * Builds the cache.
		 *
		 * @return A new cache.
		 */
		public Cache<K,V> build() {
			return new Cache<>(this);
		}
	}
}
