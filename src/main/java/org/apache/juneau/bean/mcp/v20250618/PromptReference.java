package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * ref/prompt reference type.
 */
@Marshalled(typeName="ref/prompt")
public class PromptReference implements CompletionReference {

	/**
	 * Serialized under the type name ref/prompt, which marks this as the prompt kind of
	 * CompletionReference.
	 */
	private String name;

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
	public PromptReference setName(String value) { name = value; return this; }
}
