package org.apache.juneau.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection factories.
 */
public final class CollectionUtils {

	private CollectionUtils() {}

	/**
	 * Creates a new modifiable list of the items.
	 *
	 * @param <T> The element type.
	 * @param items The items.
	 * @return A new {@link ArrayList}.
	 */
	@SafeVarargs
	public static <T> List<T> list(T...items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * Creates a new empty modifiable map that keeps insertion order.
	 *
	 * @param <K> The key type.
	 * @param <V> The value type.
	 * @return A new {@link LinkedHashMap}.
	 */
	public static <K,V> Map<K,V> map() {
		return new LinkedHashMap<>();
	}
}
