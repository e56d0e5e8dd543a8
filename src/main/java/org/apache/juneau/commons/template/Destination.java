package org.apache.juneau.commons.template;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * A target a template renders into: boundary encoding and structure rendering in one.
 *
 * <p>
 * A {@code Destination} is <b>how to render for a target</b>, not <b>which format is this</b>.
 */
public record Destination(String name, UnaryOperator<String> encoder, StructureRenderer renderer) {

	/** Requires every component to be non-null. */
	public Destination {
		// Each null check throws a NullPointerException whose message names the component.
		Objects.requireNonNull(name, "name must not be null");
		Objects.requireNonNull(encoder, "encoder must not be null");
		Objects.requireNonNull(renderer, "renderer must not be null");
	}
}
