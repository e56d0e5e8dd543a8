package org.apache.juneau.commons.template;

import org.apache.juneau.commons.svl.VarTemplate;

/**
 * A pre-parsed template that can be applied repeatedly.
 */
public final class ParsedTemplate {

	private final VarTemplate template;
	private final TemplateResolver owner;

	/**
	 * Only this package creates instances; owner records the resolver that parsed the template.
	 */
	ParsedTemplate(VarTemplate template, TemplateResolver owner) {
		this.template = template;
		this.owner = owner;
	}

	/** The resolver that parsed this template. */
	TemplateResolver owner() {
		return owner;
	}

	/** The parsed template. */
	VarTemplate template() {
		return template;
	}

	/** The original template text. */
	public String getSource() {
		return template.getSource();
	}

	@Override
	public String toString() {
		// The output includes the full template source, however long it is.
		return "ParsedTemplate[" + template.getSource() + "]";
	}
}
