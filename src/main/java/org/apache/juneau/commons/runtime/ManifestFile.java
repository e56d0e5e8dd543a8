package org.apache.juneau.commons.runtime;

import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Manifest;

/**
 * The main attributes of a manifest, looked up by name ignoring case.
 */
public class ManifestFile {

	private final Map<String,String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Reads the main attributes of a manifest.
	 *
	 * @param manifest The manifest.
	 */
	public ManifestFile(Manifest manifest) {
		manifest.getMainAttributes().forEach((k, v) -> attributes.put(k.toString(), (String)v));
	}

	/**
	 * Returns a main attribute.
	 *
	 * @param name The attribute name, in any case.
	 * @return The value, or <jk>null</jk> when the attribute is missing.
	 */
	public String get(String name) { return attributes.get(name); }
}
