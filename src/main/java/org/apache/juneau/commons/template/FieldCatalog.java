package org.apache.juneau.commons.template;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The set of field names a <c>${struct.field}</c> path may name.
 */
public final class FieldCatalog {
	private final Set<String> names;

	private FieldCatalog(Set<String> names) {
		this.names = names;
	}

	/** Declares the field names a {@code ${data.field}} path may name. Duplicates collapse. */
	public static FieldCatalog of(String... names) {
		var s = new LinkedHashSet<String>();
		for (var n : names)
			s.add(new FieldDef(n).name());
		// The set cannot be modified after construction.
		return new FieldCatalog(Collections.unmodifiableSet(s));
	}

	/** Declares fields by {@link FieldDef}. */
	public static FieldCatalog of(FieldDef... fields) {
		// Names taken from FieldDef records are validated again by the String overload.
		return of(java.util.Arrays.stream(fields).map(FieldDef::name).toArray(String[]::new));
	}

	/** Whether {@code name} is a declared field. */
	public boolean has(String name) {
		return names.contains(name);
	}
}
