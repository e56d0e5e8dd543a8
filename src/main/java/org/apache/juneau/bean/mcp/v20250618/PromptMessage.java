package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Prompt message.
 */
@Marshalled
public class PromptMessage {

	private Role role;
	/**
	 * Content is an interface, so the concrete class set here, such as TextContent, decides which
	 * content subtype is written.
	 */
	private Content content;

	/**
	 * Returns role.
	 *
	 * @return role.
	 */
	public Role getRole() { return role; }

	/**
	 * Sets role.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public PromptMessage setRole(Role value) { role = value; return this; }

	/**
	 * Returns content.
	 *
	 * @return content.
	 */
	public Content getContent() { return content; }

	/**
	 * Sets content.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public PromptMessage setContent(Content value) { content = value; return this; }
}
