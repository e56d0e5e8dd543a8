package org.apache.juneau.commons.template;

import org.apache.juneau.commons.utils.Shorts;

/**
 * A declared name in a template's {@link FieldCatalog}.
 */
public record FieldDef(String name) {
	/** Canonical constructor, validates the name. */
	public FieldDef {
		// Null, empty and whitespace-only names are all rejected.
		if (name == null || name.isBlank())
			throw Shorts.iaex("field name must not be blank");
	}
}
