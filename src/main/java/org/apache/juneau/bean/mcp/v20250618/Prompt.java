package org.apache.juneau.bean.mcp.v20250618;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.juneau.commons.utils.CollectionUtils;
import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Prompt.
 */
@Marshalled
public class Prompt {

	private String name;
	private String description;
	/**
	 * Stays null until set or added to. setArguments(List) keeps the caller's list itself, so
	 * later adds change that list too, and they fail if it rejects additions.
	 */
	private List<PromptArgument> arguments;

	/**
	 * Returns name.
	 *
	 * @return name.
	 */
	public String getName() { return name; }

	/**
	 * Sets name.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public Prompt setName(String value) { name = value; return this; }

	/**
	 * Returns description.
	 *
	 * @return description.
	 */
	public String getDescription() { return description; }

	/**
	 * Sets description.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public Prompt setDescription(String value) { description = value; return this; }

	/**
	 * Returns arguments.
	 *
	 * @return arguments.
	 */
	public List<PromptArgument> getArguments() { return Shorts.u(arguments); }

	/**
	 * Sets arguments.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public Prompt setArguments(List<PromptArgument> value) { arguments = value; return this; }

	/**
	 * Sets arguments.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public Prompt setArguments(PromptArgument...items) { arguments = CollectionUtils.list(items); return this; }

	/**
	 * Adds arguments.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public Prompt addArguments(PromptArgument...items) {
		// The list is created on the first add, so a prompt that is never given arguments keeps a
		// null list rather than an empty one.
		if (arguments == null) arguments = CollectionUtils.list();
		Collections.addAll(arguments, items);
		return this;
	}

	/**
	 * Adds arguments.
	 *
	 * @param items One or more items.
	 * @return This object.
	 */
	public Prompt addArguments(Collection<PromptArgument> items) {
		if (arguments == null) arguments = CollectionUtils.list();
		// A null collection throws NullPointerException. Duplicates are appended, not merged.
		arguments.addAll(items);
		return this;
	}
}
