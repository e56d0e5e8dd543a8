package org.apache.juneau.commons.template;

/**
 * A single validation finding produced by {@link TemplateResolver#check(String, TemplateCatalog)} and carried by
 * {@link TemplateValidationException}.
 *
 * <p class='notes'>Positions are zero-based character indices into the original template string, suitable for rendering
 * a diagnostic (for example {@code ^~~~}) under the offending span.</p>
 *
 * @param start Zero-based start index (inclusive) of the offending input.
 * @param end Zero-based end index (exclusive).
 * @param message Human-readable description.
 */
public record TemplateProblem(int start, int end, String message) {}
