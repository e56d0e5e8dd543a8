package org.apache.juneau.commons.svl.functions;

import java.util.List;

/**
 * Encodes the array results of the {@link JsonFunctions}.
 */
public final class JsonShortcut {

	private JsonShortcut() {}

	/**
	 * Encodes a list as a JSON array of its elements.
	 *
	 * @param list The elements.
	 * @return The JSON array.
	 */
	public static String encodeArray(List<?> list) {
		return MiniJson.render(list);
	}
}
