/*
 * Reports the problems found during template validation, keeping them as a list and building a
 * message with one line per problem.
 */
package org.apache.juneau.commons.template;

import java.util.List;

/** Thrown by {@link TemplateResolver#validate(String, TemplateCatalog)} when the template is not clean. */
public class TemplateValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so Java serialization skips this list and a deserialized exception holds null
	 * here.
	 */
	private final transient List<TemplateProblem> problems;

	private static String message(List<TemplateProblem> problems) {
		// For example, two problems give "Template has 2 problem(s)" followed by two "at
		// start-end: message" lines.
		var sb = new StringBuilder("Template has ").append(problems.size()).append(" problem(s)");
		for (var p : problems)
			sb.append("\n  at ").append(p.start()).append('-').append(p.end()).append(": ").append(p.message());
		return sb.toString();
	}

	public TemplateValidationException(List<TemplateProblem> problems) {
		super(message(problems));
		// Copied so later changes to the caller's list do not show through problems().
		this.problems = List.copyOf(problems);
	}

	/** The problems found. */
	public List<TemplateProblem> problems() { return problems; }
}
