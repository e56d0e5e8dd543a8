package org.apache.juneau.marshall.collections;

import java.util.LinkedHashMap;

/**
 * A modifiable, insertion-ordered map of JSON property names to values.
 */
public class JsonMap extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public JsonMap() {}
}
