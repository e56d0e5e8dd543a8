package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Name and version of an implementation (2026-07-28).
 */
@Marshalled
public class Implementation {

	private String name;
	private String version;

	/**
	 * Returns the name.
	 *
	 * @return The name, or <jk>null</jk>.
	 */
	public String getName() { return name; }

	/**
	 * Sets the name.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Implementation setName(String value) { name = value; return this; }

	/**
	 * Returns the version.
	 *
	 * @return The version, or <jk>null</jk>.
	 */
	public String getVersion() { return version; }

	/**
	 * Sets the version.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public Implementation setVersion(String value) { version = value; return this; }
}
