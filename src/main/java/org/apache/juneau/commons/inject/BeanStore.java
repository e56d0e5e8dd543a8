package org.apache.juneau.commons.inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A store of beans keyed by their type, such as the beans of one request or one resolver session.
 */
public class BeanStore {

	private final Map<Class<?>,Object> beans = new ConcurrentHashMap<>();

	/**
	 * Adds a bean, replacing any bean of the same type.
	 *
	 * @param <T> The bean type.
	 * @param type The type the bean is found by.
	 * @param bean The bean; <jk>null</jk> removes it.
	 * @return This object.
	 */
	public <T> BeanStore addBean(Class<T> type, T bean) {
		if (bean == null)
			beans.remove(type);
		else
			beans.put(type, bean);
		return this;
	}

	/**
	 * Returns the bean of a type.
	 *
	 * @param <T> The bean type.
	 * @param type The type the bean was added under.
	 * @return The bean, or empty.
	 */
	public <T> Optional<T> getBean(Class<T> type) {
		return Optional.ofNullable(type.cast(beans.get(type)));
	}
}
