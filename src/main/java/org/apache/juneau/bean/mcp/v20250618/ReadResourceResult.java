package org.apache.juneau.bean.mcp.v20250618;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.juneau.commons.utils.CollectionUtils;
import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Read resource result.
 */
@Marshalled
public class ReadResourceResult {

	/**
	 * Null until set or added to. setContents(List) keeps the caller's list, so later adds write
	 * into it.
	 */
	private List<ResourceContents> contents;

	/**
	 * Returns contents.
	 *
	 * @return contents.
	 */
	public List<ResourceContents> getContents() { return Shorts.u(contents); }

	/**
	 * Sets contents.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ReadResourceResult setContents(List<ResourceContents> value) { contents = value; return this; }

	/**
	 * Sets contents.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public ReadResourceResult setContents(ResourceContents...items) { contents = CollectionUtils.list(items); return this; }

	/**
	 * Adds contents.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public ReadResourceResult addContents(ResourceContents...items) {
		// Created lazily, so a result without contents keeps a null list.
		if (contents == null) contents = CollectionUtils.list();
		Collections.addAll(contents, items);
		return this;
	}

	/**
	 * Adds contents.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public ReadResourceResult addContents(Collection<ResourceContents> items) {
		if (contents == null) contents = CollectionUtils.list();
		// Elements are ResourceContents subtypes, and each is written with its type name under the
		// type property.
		contents.addAll(items);
		return this;
	}
}
